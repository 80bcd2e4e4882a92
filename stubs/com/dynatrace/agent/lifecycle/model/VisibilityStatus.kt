// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.lifecycle.model.VisibilityStatus, the app's visibility that VisibilityManager holds.
package com.dynatrace.agent.lifecycle.model

/**
 * Whether the app is visible to the user.
 */
class VisibilityStatus
