// Stand-in for the New Relic agent's trace-field marker interface: no members are used.
package com.newrelic.agent.android.api.v2;

public interface TraceFieldInterface {
}
