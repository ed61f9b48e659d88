package app.trace.propagation;

import io.opencensus.internal.Utils;
import io.opencensus.trace.SpanContext;

public abstract class ContextPropagator {
    public abstract static class Setter {
        public abstract void put(Object carrier, String key, String value);

    }
    public abstract void inject(SpanContext spanContext, Object carrier,
                                Setter setter);

    private static final ContextPropagator.NoopPropagator NOOP =
            new ContextPropagator.NoopPropagator();

    /**
     * Nothing is written to the carrier; inject only passes each argument with its name to
     * Utils.checkNotNull, in that order.
     */
    private static final class NoopPropagator extends ContextPropagator {
        @Override
        public void inject(SpanContext spanContext, Object carrier, Setter setter) {
            Utils.checkNotNull(spanContext, "spanContext");
            Utils.checkNotNull(carrier, "carrier");
            Utils.checkNotNull(setter, "setter");
        }
    }

}
