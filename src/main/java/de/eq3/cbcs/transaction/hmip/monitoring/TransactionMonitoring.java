package de.eq3.cbcs.transaction.hmip.monitoring;

import com.codahale.metrics.MetricRegistry;

import de.eq3.cbcs.util.core.ServiceProperties;

/**
 * The metrics of the transaction management, switched on with the property
 * {@code Transaction.Monitoring.Enabled}.
 */
public final class TransactionMonitoring {

    private static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();

    private TransactionMonitoring() {
    }

    public static boolean isEnabled() {
        return ServiceProperties.getBool("Transaction.Monitoring.Enabled", false);
    }

    public static MetricRegistry getMetricRegistry() {
        return METRIC_REGISTRY;
    }
}
