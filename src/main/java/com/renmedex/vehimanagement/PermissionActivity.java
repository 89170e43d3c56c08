/*
 * Asks for the runtime permissions passed in the "permissions" string-array extra and then closes.
 * On Android 6.0 and later it requests the whole array as soon as one entry is not held; on older
 * versions, or when every permission is held, it finishes at once. If at least one permission is
 * granted, push is set up again.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class PermissionActivity extends Activity {
    private static final int PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = getIntent();
            String[] permission=intent.getStringArrayExtra("permissions");
            for(int i=0;i<permission.length;i++)
            {
                if(checkSelfPermission(permission[i])!=PackageManager.PERMISSION_GRANTED )
                {
                    requestPermissions(permission,PERMISSION_REQUEST);
                    return;
                }
            }
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request is cancelled, which leaves bOk false; a single
        // grant is enough to call MyApplication.reInitPush.
        if(requestCode==PERMISSION_REQUEST)
        {
            boolean bOk=false;
            for(int i=0;i<grantResults.length;i++)
            {
                if(grantResults[i]==PackageManager.PERMISSION_GRANTED)
                {
                    bOk=true;
                }
            }
            if(bOk) MyApplication.reInitPush(this);

            finish();
        }
    }
}
