package com.brarorio.nortemex.activity;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

// 各页面的公共基类
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the permission explanation layout over the content while the system permission dialog
     * is up. Screens that remove it again when the result arrives override this.
     */
    public void showPermissionInstructions(int layoutId) {
        ViewGroup root = findViewById(android.R.id.content);
        root.addView(getLayoutInflater().inflate(layoutId, root, false));
    }
}
