/*
 * Fills a RecyclerView with one daily bar per BarChartItem. The day-of-week label comes from the
 * DataDay at the same position, and the min and max labels come from the item. setBarLayout sizes
 * the bar image and pushes the labels apart in proportion to the item's overall tempMin-to-tempMax
 * range. The row count follows items, so days must hold at least as many entries. Taps on the day
 * label go to the optional listener.
 */
package com.sky.forecast.weather.radar.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.BarChartItem;
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.forecast.ForecastItemClickListener;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class DailyChartAdapter extends RecyclerView.Adapter {

	private int maxBarHeight=0;
	private Context context;
	private ArrayList<DataDay> days;

	public class DailyChartViewHolder extends RecyclerView.ViewHolder{
		public TextView tvMinTemp, tvMaxTemp;
		
		public ImageView ivChart;
		public TextView tvDayOfWeek;
		public RelativeLayout rlDayOfWeek;

		public DailyChartViewHolder(View v){
			super(v);
			tvMaxTemp = (TextView) v.findViewById(R.id.tv_temp_max);
			tvMinTemp = (TextView) v.findViewById(R.id.tv_temp_min);
			ivChart = (ImageView) v.findViewById(R.id.iv_chart_item_daily);
			tvDayOfWeek = (TextView) v.findViewById(R.id.tv_day_of_week);
			rlDayOfWeek = (RelativeLayout) v.findViewById(R.id.rl_day_of_week_below);
		}
	}

	private ForecastItemClickListener listener;
	private List<BarChartItem> items;
	private String timeZone;

	public DailyChartAdapter(Context context, List<BarChartItem> items, ArrayList<DataDay> days, String timeZone,
			ForecastItemClickListener listener) {
		this.context = context;
		this.items = items;
		this.days = days;
		this.timeZone = timeZone;
		this.listener = listener;
		
		// The tallest bar spans 100 dp, converted to pixels for this device.
		maxBarHeight=UtilsLib.convertDPtoPixel(context, 100);
	}

	public void bindChartViewHolder(DailyChartViewHolder holder, final int position) {
		// getTime is multiplied by 1000, so it is treated as seconds and turned into milliseconds
		// for formatDate.
		long time = days.get(position).getTime()*1000L;
		String dateStr = WeatherUtils.formatDate(time, timeZone, "EEE");
		holder.tvDayOfWeek.setText(dateStr);
		// The listener is checked at click time, so a null listener just ignores taps; the
		// position is captured when the row is bound.
		holder.rlDayOfWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null) {
					listener.onItemClick(v, position, false);
				}				
			}
		});
		
		StringBuilder minText = new StringBuilder();
		StringBuilder maxText = new StringBuilder();
		// Decides whether the degree sign goes before or after the value
		if (WeatherUtils.isDegreeSignFirst(context)) {
			minText.append(" ");
			maxText.append(" ");
			// Before Lollipop no degree sign is added, only the number.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				minText.append("\u00B0");
				maxText.append("\u00B0");
			}
			minText.append(items.get(position).min);
			maxText.append(items.get(position).max);
		}else {
			minText.append(" ");
			minText.append(items.get(position).min);
			maxText.append(" ");
			maxText.append(items.get(position).max);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				minText.append("\u00B0");
				maxText.append("\u00B0");
			}
		}
		// trim drops the leading space, so a min of 15 shows as °15 or 15°, or as plain 15 before
		// Lollipop.
		holder.tvMinTemp.setText(minText.toString().trim());
		holder.tvMaxTemp.setText(maxText.toString().trim());

		setBarLayout(holder.ivChart, holder.tvMinTemp, holder.tvMaxTemp,
				items.get(position));
	}
	

	public DailyChartViewHolder createChartViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself.
		final View view=LayoutInflater.from(context).inflate(R.layout.daily_chat_element, parent, false);
		return new DailyChartViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindChartViewHolder((DailyChartViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createChartViewHolder(parent, viewType);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	// Sizes the bar and offsets the labels in proportion to the overall temperature range
	private void setBarLayout(View viewTop, View tvMin, View tvMax, BarChartItem item) {
		int min=item.min;
		int max=item.max;
		int minMargin=0 , maxMargin=0;
		
		double tempRange=Math.abs(item.tempMax - item.tempMin);
		// Example: maxBarHeight 300 px, tempMin 10, tempMax 30, min 15 and max 25 give a tempRange
		// of 20 and a barLength of 10*300/20 = 150.
		int barLength = (int) (Math.abs(max - min) * maxBarHeight/tempRange);
		// With the same numbers, maxMargin = 5*300/20 = 75 and minMargin = 75. If tempMax equals tempMin the
		// range is 0, and the int cast turns the resulting Infinity or NaN into Integer.MAX_VALUE
		// or 0.
		maxMargin = (int) (Math.abs(item.tempMax - max) * maxBarHeight/tempRange);
		minMargin = (int) (Math.abs(min - item.tempMin) * maxBarHeight/tempRange);
		
		// The casts assume LinearLayout parents; any exception is logged, and the views keep their
		// previous sizes.
		try {
			LinearLayout.LayoutParams parTop = (LinearLayout.LayoutParams) viewTop
					.getLayoutParams();
			parTop.height = barLength;
			viewTop.setLayoutParams(parTop);

			LinearLayout.LayoutParams parMax = (LinearLayout.LayoutParams) tvMax
					.getLayoutParams();
			parMax.setMargins(0, maxMargin,0, 0);
			tvMax.setLayoutParams(parMax);

			LinearLayout.LayoutParams parMin = (LinearLayout.LayoutParams) tvMin
					.getLayoutParams();
			parMin.setMargins(0, 0, 0, minMargin);
			tvMin.setLayoutParams(parMin);
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}
}
