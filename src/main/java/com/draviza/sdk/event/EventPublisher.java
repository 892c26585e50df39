/*
 * Publishes an event by passing it, with its arguments, to BaseReceiver.accept along with one
 * shared visitor. For any receiver it visits, the visitor first runs scanSubscriber while
 * hasScaned is false, then calls handle(event, args).
 */
package com.draviza.sdk.event;

public class EventPublisher implements IEventPublisher {
    private final String TAG = EventPublisher.class.getSimpleName();
    private BaseReceiver.Visitor<BaseReceiver> mVisitor = new BaseReceiver.Visitor<BaseReceiver>() {
        @Override
        public void visit(BaseReceiver obj, int event, Object... args) {
            if(!obj.hasScaned()) {
                obj.scanSubscriber(obj);
            }

            obj.handle(event, args);
        }
    };

    private static class InstanceHolder {
        private static EventPublisher INSTANCE = new EventPublisher();
    }

    public static EventPublisher instance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void publish(int event, Object... args) {
        BaseReceiver.accept(mVisitor, event, args);
    }
}
