package com.dorrotro.android.client.metrics;

/**
 * A POJO Representing Metric value and count
 */
@SuppressWarnings("ALL")
public class Metric {
    int count;
    long totalMillis;
}
