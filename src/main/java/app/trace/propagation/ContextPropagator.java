package app.trace.propagation;

import i3.b_2;
import j3.q_2;

public abstract class ContextPropagator {
    public abstract static class Setter {
        public abstract void put(Object carrier, String key, String value);

    }
    public abstract void inject(q_2 spanContext, Object carrier,
                                Setter setter);

    private static final ContextPropagator.NoopPropagator NOOP =
            new ContextPropagator.NoopPropagator();

    /**
     * Nothing is written to the carrier; inject only passes each argument with its name to b_2.b,
     * in that order.
     */
    private static final class NoopPropagator extends ContextPropagator {
        @Override
        public void inject(q_2 spanContext, Object carrier, Setter setter) {
            b_2.b(spanContext, "spanContext");
            b_2.b(carrier, "carrier");
            b_2.b(setter, "setter");
        }
    }

}
