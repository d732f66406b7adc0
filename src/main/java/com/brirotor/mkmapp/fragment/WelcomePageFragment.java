/*
 * Renders one onboarding page: an image, a title and a text from OnboardingData, plus skip, left
 * and right buttons whose taps go to the WelcomePageLIstener. The page's place, given by position
 * and count, decides which buttons show. The first page hides left, and the last page hides right
 * and skip and turns its title into a highlighted button that reports done. A page built with the
 * full constructor carries its data directly, while a page recreated through the empty constructor
 * rebuilds it in onCreateView from its arguments and the WelcomeActivity.
 */
package com.brirotor.mkmapp.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.activity.WelcomeActivity;
import com.brirotor.mkmapp.interfaces.WelcomePageLIstener;
import com.brirotor.mkmapp.model.welcome.OnboardingData;
import com.brirotor.mkmbase.utils.BitmapUtils;

public class WelcomePageFragment extends MKMFragment {

	/**
	 * Null for a page built through the empty constructor; onCreateView uses that to know it must
	 * restore its state.
	 */
	private OnboardingData data;
	
	private WelcomePageLIstener listener;
	
    private ImageButton left;
    
    private ImageButton right;
    
    private ImageButton skip;
    
    /**
     * Total number of pages; together with position it decides which buttons are hidden.
     */
    private int count;
    
    private int position;
	
    /****
     * Constructors
     */
	public WelcomePageFragment() { }
	
	/**
	 * Also stores position in the arguments bundle, which survives recreation while the other
	 * fields do not.
	 */
	public WelcomePageFragment(WelcomePageLIstener listener, OnboardingData data, int count, int position) {
		this.listener = listener;
		this.data = data;
		this.count = count;
		this.position = position;
		Bundle args = new Bundle();
		args.putInt("position", position);
		setArguments(args);
	}
 
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A page the system recreates through the empty constructor takes its place from its
		// arguments, and its data and listener from the welcome activity, as the pager adapter does.
		if (data == null) {
			// The host must be a WelcomeActivity whose data provider holds at least position + 1
			// pages, or the cast or the get fails.
			WelcomeActivity activity = (WelcomeActivity) getActivity();
			listener = activity;
			count = activity.numPages();
			position = getArguments().getInt("position");
			data = activity.getDataProvider().get(position);
		}

		ViewGroup pager = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_page, container, false);	
		
		ImageView iv = (ImageView)pager.findViewById(R.id.image);
		// Load the image downsampled when running on an emulator
        boolean isEmulator = Build.DEVICE.toLowerCase().contains("generic");
        int sampling = isEmulator ? 4 : 1;

        iv.setImageBitmap(BitmapUtils.getBitmapResource(getActivity(), data.imageName, sampling) );
		
        TextView title = (TextView) pager.findViewById(R.id.title);
        // The text appearance is set before the colour and typeface because setTextAppearance
        // would otherwise reset them.
        title.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Large);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setText(data.title);
		
		TextView text = (TextView) pager.findViewById(R.id.text);
		text.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Large);
        text.setTextColor(Color.WHITE);
		text.setText(data.text);
		
		skip = (ImageButton) pager.findViewById(R.id.skip_btn);
		skip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.skip();
			}
		});
		// Skip starts visible and is hidden only on the last page.
		skip.setVisibility(View.VISIBLE);
		
		left = (ImageButton) pager.findViewById(R.id.btn_left);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.left();
			}
		});
		
		right = (ImageButton) pager.findViewById(R.id.btn_right);
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.right();
			}
		});
		
		// The first-page check wins. With a single page (count 1), position 0 only hides left, so
		// right, skip and the done handlers stay as on other pages.
		if (position == 0) {
			left.setVisibility(View.INVISIBLE);
		} else if (position == count - 1) {
			right.setVisibility(View.INVISIBLE);
			skip.setVisibility(View.INVISIBLE);
			title.setBackgroundResource(R.drawable.border);
			// mutate gives this view its own drawable state, so recolouring it does not change
			// other views that use the same border drawable.
			GradientDrawable gd = (GradientDrawable) title.getBackground().mutate();
			gd.setColor(getActivity().getResources().getColor(R.color.CNT_BLUE));
			
	        // On the last page, tapping the title reports done(true) and tapping the text reports
	        // done(false).
	        title.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                listener.done(true);
	            }
	        });
	        
	        text.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                listener.done(false);
	            }
	        });        
		}
		
		return pager;
	}

}
