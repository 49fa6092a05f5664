// Stand-in for the RongCloud IM SDK: a message that came through the push channel. The stand-in has no push
// channel, so none is ever built; the type exists for the app's OnReceivePushMessageListener.
package io.rong.notification;

public class PushNotificationMessage {
}
