/*
 * Shows the launch layout, fades the logo view in over two seconds, and then opens the Bluetooth
 * screen. When that screen returns, this activity closes itself. Control runs from onCreate
 * through setLogo to the animation's end listener, which calls startActivityForResult, and ends in
 * onActivityResult.
 */
package kr.co.telvavex.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import kr.co.belvetro.unit.bt.BluetoothActivity;

public class EntryActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(129);
		setContentView(R.layout.activity_main);
		
		
		setLogo();
	}
	
	
	/**
	 * Wraps the fade in a set whose end listener launches the Bluetooth activity with request code
	 * ACTIVITY_APP, so the next screen opens only after the fade completes.
	 */
	void setLogo() {
		Animation fadeIn = new AlphaAnimation(0,1);
		// 애니메이션이 진행되는 속도...시간간격이 없다가 서서히 2초후 애니메이션이 보임
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(2000); // 지속시간
		AnimationSet logoAnimation = new AnimationSet(true);
		logoAnimation.addAnimation(fadeIn);
		logoAnimation.setAnimationListener(new Animation.AnimationListener(){
	        @Override
	        public void onAnimationStart(Animation animation){}
	        @Override
	        public void onAnimationEnd(Animation animation)
	        {
	        	Log.d("TAG", "SetAni(END)");
	        	
				Intent bluetoothIntent = new Intent(getApplicationContext(), BluetoothActivity.class);
		   		startActivityForResult(bluetoothIntent,ACTIVITY_APP);	        	
	        }
			@Override
			public void onAnimationRepeat(Animation animation) {}
	    });
		ImageView logo = findViewById(R.id.bg);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// setAnimation does not start the animation here; it runs once the view is drawn, and its
		// end triggers the launch.
		logo.setAnimation(logoAnimation);
        Log.d("TAG", "SetAni()");
	}	
	
	
	private static final int ACTIVITY_APP = 4000;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Any result, including a cancel, finishes this activity; RESULT_OK only adds a log line.
		case ACTIVITY_APP:
			if (resultCode==Activity.RESULT_OK) {
				Log.d("d0", "@\nonActivityResult()");
			}
			this.finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
}
