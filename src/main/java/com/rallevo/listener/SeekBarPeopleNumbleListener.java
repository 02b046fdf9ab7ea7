package com.rallevo.listener;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Shows the people count the slider gives: its progress plus one, so at least one guest.
 */
public class SeekBarPeopleNumbleListener implements SeekBar.OnSeekBarChangeListener {
	private TextView numberTextView;

	public SeekBarPeopleNumbleListener(TextView numberTextView) {
		this.numberTextView = numberTextView;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		numberTextView.setText((progress + 1) + "");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
