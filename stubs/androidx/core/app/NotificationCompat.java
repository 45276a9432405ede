/* Stand-in for androidx NotificationCompat (not served here): each part wraps its framework twin
   (Notification.Builder, Notification.Action, Notification.MessagingStyle), so what it builds is
   a framework Notification with its actions, remote input and messaging style. */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Unlike androidx, whose builder also runs on releases without notification channels,
            // this framework Notification.Builder constructor needs API level 26 or later.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(new Notification.Action.Builder(icon, title, intent).build());
            return this;
        }

        public Builder addAction(Action action) {
            builder.addAction(action.action);
            return this;
        }

        /** A null style leaves the notification without one. */
        public Builder setStyle(MessagingStyle style) {
            builder.setStyle(style == null ? null : style.style);
            return this;
        }

        public Builder setGroup(String groupKey) {
            builder.setGroup(groupKey);
            return this;
        }

        public Builder setGroupSummary(boolean isGroupSummary) {
            builder.setGroupSummary(isGroupSummary);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public static class Action {
        final Notification.Action action;

        /**
         * Unlike androidx, whose Action has public constructors, an Action here can only come from
         * Action.Builder.
         */
        private Action(Notification.Action action) {
            this.action = action;
        }

        public static class Builder {
            private final Notification.Action.Builder builder;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public Builder addRemoteInput(RemoteInput remoteInput) {
                builder.addRemoteInput(remoteInput.remoteInput);
                return this;
            }

            public Builder setAllowGeneratedReplies(boolean allowGeneratedReplies) {
                builder.setAllowGeneratedReplies(allowGeneratedReplies);
                return this;
            }

            public Action build() {
                return new Action(builder.build());
            }
        }
    }

    public static class MessagingStyle {
        final Notification.MessagingStyle style;

        public MessagingStyle(Person user) {
            // This framework MessagingStyle constructor, which takes a Person, needs API level 28,
            // while the androidx MessagingStyle also works on older releases.
            style = new Notification.MessagingStyle(user.person);
        }

        public MessagingStyle setConversationTitle(CharSequence conversationTitle) {
            style.setConversationTitle(conversationTitle);
            return this;
        }

        public MessagingStyle addMessage(CharSequence text, long timestamp, Person sender) {
            style.addMessage(text, timestamp, sender == null ? null : sender.person);
            return this;
        }
    }
}
