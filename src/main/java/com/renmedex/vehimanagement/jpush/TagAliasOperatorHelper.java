/*
 * Sends an alias or a tag set to JPush: callers fill a TagAliasBean, then pass it to handleAction
 * on the one shared instance.
 */
package com.renmedex.vehimanagement.jpush;

import android.content.Context;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

public class TagAliasOperatorHelper {

    public static final int ACTION_SET = 2;
    public static int sequence = 1;
    private static TagAliasOperatorHelper mInstance;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static TagAliasOperatorHelper getInstance() {
        if (mInstance == null) {
            mInstance = new TagAliasOperatorHelper();
        }
        return mInstance;
    }

    public void init(Context context) {
        // JPush的别名和标签设置无需额外初始化
    }

    /**
     * Only ACTION_SET is acted on; any other action returns without calling JPush. The sequence
     * goes to JPush with the request, and isAliasAction chooses between the alias and the tags.
     */
    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        if (tagAliasBean.action != ACTION_SET) {
            return;
        }
        if (tagAliasBean.isAliasAction) {
            JPushInterface.setAlias(context, sequence, tagAliasBean.alias);
        } else {
            JPushInterface.setTags(context, sequence, tagAliasBean.tags);
        }
    }

    /**
     * Filled through its setters; handleAction reads the fields directly.
     */
    public static class TagAliasBean {
        int action;
        Set<String> tags;
        String alias;
        boolean isAliasAction;

        public void setAction(int action) {
            this.action = action;
        }

        public void setTags(Set<String> tags) {
            this.tags = tags;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setAliasAction(boolean aliasAction) {
            isAliasAction = aliasAction;
        }
    }
}
