// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.view.ViewContext, the view that an event happened in.
package com.dynatrace.agent.view

/**
 * The view (screen) that an event happened in.
 */
interface ViewContext {
    val id: String
    val name: String
}
