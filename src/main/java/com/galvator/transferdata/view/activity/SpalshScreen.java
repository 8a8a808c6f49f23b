package com.galvator.transferdata.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvator.transferdata.R;

/**
 * Màn hình Loading khi khởi động app
 */
public class SpalshScreen extends AppCompatActivity {
    //tạo đối tượng để khởi gán ID giao diện
    private ImageView logo;
    private ImageView iconSplash;
    private TextView appTitle;
    private Animation animation;
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spalsh_screen);
        //nạp vào id để khĩ khởi tạo và xử lý
        logo = (ImageView) findViewById(R.id.icon_logo);
        appTitle = (TextView) findViewById(R.id.title);
        iconSplash = (ImageView) findViewById(R.id.icon_splash);
        flyin();
        //mở MainActivity sau 3 giây
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplication(), MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.anim_fade_in_activity, R.anim.anim_fade_out_activity);
            }

        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // Leaving before the 3 s are up cancels the pending start of MainActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void flyin(){
        animation = AnimationUtils.loadAnimation(this,R.anim.app_name_animation);
        appTitle.startAnimation(animation);

        // Loads the animation again so each view gets its own instance.
        animation = AnimationUtils.loadAnimation(this,R.anim.app_name_animation);
        logo.startAnimation(animation);

    }
}
