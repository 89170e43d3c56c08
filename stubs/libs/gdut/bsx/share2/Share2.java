// Stand-in for Share2 (gdut.bsx.share2): shares a text through the system share chooser (ACTION_SEND).
package gdut.bsx.share2;

import android.app.Activity;
import android.content.Intent;

public class Share2 {
    private final Builder mBuilder;

    private Share2(Builder builder) {
        mBuilder = builder;
    }

    public void shareBySystem() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mBuilder.mContentType);
        // Any content type sends only the text as EXTRA_TEXT, whereas Share2 itself attaches a
        // file URI as EXTRA_STREAM for non-text types.
        send.putExtra(Intent.EXTRA_TEXT, mBuilder.mText);
        mBuilder.mActivity.startActivity(Intent.createChooser(send, mBuilder.mTitle));
    }

    public static class Builder {
        private final Activity mActivity;
        private String mContentType;
        private String mText;
        private String mTitle;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setTextContent(String text) {
            mText = text;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
