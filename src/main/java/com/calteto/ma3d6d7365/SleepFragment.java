/*
 * Shows a sleep-timer screen where hour and minute pickers choose a length. Start passes that
 * length to ConfigSingleton.setCountDownTimer and starts a local CountDownTimer that only updates
 * the on-screen HH:MM:SS text. The real timer lives in ConfigSingleton, so when the view is
 * created with a timer pending, the display resumes from getCountDownRemains. The button's
 * "Start"/"Stop" text is the state the click handler reads.
 */
package com.calteto.ma3d6d7365;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;
    CountDownTimer countDownTimer;

    NumberPicker hours;
    NumberPicker minutes;
    Button timerBtn;
    ConfigSingleton config;
    View v;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);

        hours = (NumberPicker) v.findViewById(R.id.hourPicker);
        minutes = (NumberPicker) v.findViewById(R.id.minutePicker);

        hourText = (TextView) v.findViewById(R.id.hourText);
        minuteText = (TextView) v.findViewById(R.id.minuteText);

        // The pickers cover 0–23 h and 0–59 min without wrapping; both at 0 gives a zero-length
        // timer.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = (TextView) v.findViewById(R.id.sleepTimerView);
        timerBtn = (Button) v.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop cancels both the singleton timer and the display timer. countDownTimer is
                // set here because the "Stop" text comes from hidePickers, which is always called
                // together with startTimer.
                if (timerBtn.getText().toString().equals("Stop")) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Example: 1 h and 30 min give 3,600,000 + 1,800,000 = 5,400,000 ms, passed to
                    // both timers.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // onCreateView starts the countdown again from ConfigSingleton's remaining time.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    private void startTimer(long length) {
       countDownTimer = new CountDownTimer(length, 1000) {
           @Override
           public void onTick(long millisUntilFinished) {
               // Each field subtracts the larger units. Example: 5,400,000 ms gives 1 h, 90 − 60 =
               // 30 min, 5400 − 5400 = 0 s, shown as "01:30:00".
               String text = String.format("%02d:%02d:%02d",
                       TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                       TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                       TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

               sleepTimer.setText(text);
           }

           @Override
           public void onFinish() {
               // Clears the reference and brings the pickers back; the text keeps its last tick
               // while it is hidden.
               countDownTimer = null;
               showPickers();
           }
       }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Confirmation dialog; OK only dismisses it.
     */
    public void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);
    }
}
