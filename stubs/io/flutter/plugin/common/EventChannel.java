// Stand-in for Flutter's EventChannel: only the EventSink interface, the Flutter host's side of the
// event streams the app pushes to (the Flutter engine is not part of this build).
package io.flutter.plugin.common;

public final class EventChannel {
    private EventChannel() {}

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
