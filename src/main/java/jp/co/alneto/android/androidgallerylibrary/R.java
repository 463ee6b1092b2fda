package jp.co.alneto.android.androidgallerylibrary;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f130028;

        private string() {
        }
    }
}
