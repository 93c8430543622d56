package club.cynotor.app.core.runtime.event;

public class NotifyEvent {
}
