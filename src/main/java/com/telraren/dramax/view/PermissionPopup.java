package com.telraren.dramax.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telraren.dramax.R;
import com.telraren.dramax.service.Router;

public class PermissionPopup extends Dialog {
    public static volatile PermissionPopup instance;
    public String message;

    public PermissionPopup(Context context) {
        super(context, R.style.my_dialog);
    }


    /**
     * Lazily creates a single popup bound to the activity that is current at the first call.
     * close() or any dismiss clears it, so the next call builds one for the activity current then.
     */
    public static PermissionPopup getInstance() {
        if (instance == null) {
            synchronized (PermissionPopup.class) {
                if (instance == null) {
                    instance = new PermissionPopup(Router.getInstance().getCurrentActivity());
                }
            }
        }
        return instance;
    }

    /**
     * The instance is cleared before dismissing, so a later getInstance does not return this
     * closed dialog.
     */
    public void close() {
        instance = null;
        dismiss();
    }

    /** A popup dismissed by a touch outside or by back goes too, so no finished activity is kept. */
    @Override
    public void dismiss() {
        if (instance == this) {
            instance = null;
        }
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化界面参数
        setContentView(R.layout.permission_popup);
        TextView title = findViewById(R.id.title);
        // message is read only here, when the dialog is first created, so it must be set before
        // the first show. When it is null or empty, the default text is used.
        if(message == null || message.isEmpty()) {
            title.setText("Instructions for using media access permissions\nUsed for selecting/taking photos to set avatars, uploading and publishing photos and videos\nas well as sending pictures in chats");
        } else {
            title.setText(message);
        }
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            // 背景透明
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 铺满全屏
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // 绘制系统栏背景
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        setCanceledOnTouchOutside(true);
    }
}
