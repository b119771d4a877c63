package icons;

import com.veldenia.royalchat.R;

/** The app's own notification icons. */
public final class NotificationIcons {
    /** The notification's small icon: a white shape that Android draws as a mask. */
    public static final int smallIcon = R.drawable.ic_stat_notify;

    private NotificationIcons() {
    }
}
