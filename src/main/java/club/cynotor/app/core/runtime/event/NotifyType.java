package club.cynotor.app.core.runtime.event;

public enum NotifyType {
    kNotifyNewMsg,
    kNotifyMsgRead,
}
