/*
 * Draws a one-year step chart of dated integer prices, with price and month grid lines, the
 * product name, and circles marking the highest and lowest price. setChartData stores the map and
 * requests a layout. onLayout then runs prepareChart, which drops entries older than the window
 * from that same map, finds the extremes, builds the grid and graph point arrays and renders
 * everything into an off-screen bitmap. That bitmap is as wide as the view is tall, and onDraw
 * rotates it 90 degrees onto the view's canvas. Spinner selections reach the view through
 * onItemSelected.
 */
package de.torvirel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

public class PriceChartView extends View implements OnItemSelectedListener {

    private static final String LOG_TAG = "PriceChartView";

    private Matrix matrix;

	private String name;
	/**
	 * The caller's map itself, not a copy, so prepareChart removes entries from the caller's map.
	 */
	private TreeMap<Date, Integer> data;

	private int highestPrice;
	private int lowestPrice;
	private Date highestPriceDate;
	private Date lowestPriceDate;

	private Calendar lastYearCal;
	private Calendar nowCal;

	/**
	 * Each of these arrays feeds Canvas.drawLines, which reads four floats (x0, y0, x1, y1) per
	 * segment; all values are bitmap coordinates, before rotation.
	 */
	private float[] priceGridPoints;
	private float[] monthGridPoints;
	private float[] graphPoints;

	private SimpleDateFormat gridDateFormatter;
	private SimpleDateFormat hilightsDateFormatter;
	private NumberFormat priceFormatter;

	private Paint gridPaint;
	private Paint gridTextPaint;
	private Paint nameTextPaint;
	private Paint hilightsMaxPaint;
	private Paint hilightsMaxTextPaint;
	private Paint hilightsMinPaint;
	private Paint hilightsMinTextPaint;
	private Paint graphPaint;

	/**
	 * Multiplies both the bitmap width and xScale; init sets it to 1, so the bitmap spans exactly
	 * one year.
	 */
	private int rangeFactor;
	/**
	 * Start date of each month column, parallel to monthGridPoints in steps of four floats; index
	 * 0 is the window start.
	 */
	private Date[] dates;
	private Bitmap bitmap;

	private static final int X_PADDING = 5;
	/**
	 * Leaves room above the plot for the name text; the bottom padding holds the month labels.
	 */
	private static final int Y_PADDING_TOP = 45;
	private static final int Y_PADDING_BOTTOM = 25;

	enum Range {
		ONE_MONTH, THREE_MONTHS, SIX_MONTHS, ONE_YEAR
	}

	// constructors

	public PriceChartView(Context context) {
		super(context);
		matrix = new Matrix();
		init();
	}

	public PriceChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		init();
	}

	private void init() {
		Locale locale = Torvirel.getPreferences().getLocale();

		// The one-year window is fixed here and ends at construction time; later layout passes
		// reuse the same end.
		nowCal = Calendar.getInstance(locale);
		lastYearCal = (Calendar) nowCal.clone();
		lastYearCal.add(Calendar.YEAR, -1);

		gridDateFormatter = new SimpleDateFormat("MMM", locale);
		hilightsDateFormatter = new SimpleDateFormat("dd.MM.yyyy", locale);

		priceFormatter = NumberFormat.getInstance(Torvirel.getPreferences()
				.getLocale());
		// Prices are integer hundredths shown divided by 100 with at least two decimals, so 1250
		// becomes 12.50 with the locale's separator.
		priceFormatter.setMinimumFractionDigits(2);

		rangeFactor = 1;

		gridPaint = new Paint();
		gridPaint.setColor(Color.GRAY);
		gridPaint.setAntiAlias(true);
		gridPaint.setStrokeWidth(1);
		gridPaint.setStyle(Style.STROKE);

		gridTextPaint = new Paint();
		gridTextPaint.setColor(Color.GRAY);
		gridTextPaint.setAntiAlias(true);
		gridTextPaint.setStrokeWidth(1);
		gridTextPaint.setStyle(Style.FILL);
		gridTextPaint.setTextAlign(Align.LEFT);
		// Text sizes are multiplied by display density so they stay the same physical size across
		// screens.
		gridTextPaint.setTextSize(10 * this.getContext().getResources()
				.getDisplayMetrics().density);

		nameTextPaint = new Paint();
		nameTextPaint.setColor(Color.GRAY);
		nameTextPaint.setAntiAlias(true);
		nameTextPaint.setStrokeWidth(3);
		nameTextPaint.setStyle(Style.FILL);
		nameTextPaint.setTextAlign(Align.LEFT);
		nameTextPaint.setTextSize(16 * this.getContext().getResources()
				.getDisplayMetrics().density);

		graphPaint = new Paint();
		graphPaint.setColor(0xFF547D9C);
		graphPaint.setAntiAlias(true);
		graphPaint.setStrokeWidth(3);
		graphPaint.setStyle(Style.STROKE);
		graphPaint.setStrokeCap(Cap.ROUND);
		graphPaint.setStrokeJoin(Join.ROUND);
		graphPaint.setShadowLayer(3, -1, 1, Color.LTGRAY);

		hilightsMinPaint = new Paint();
		hilightsMinPaint.setColor(Color.rgb(50, 200, 50));
		hilightsMinPaint.setAntiAlias(true);
		hilightsMinPaint.setStrokeWidth(1);
		hilightsMinPaint.setStyle(Style.STROKE);

		hilightsMaxPaint = new Paint();
		hilightsMaxPaint.setColor(Color.RED);
		hilightsMaxPaint.setAntiAlias(true);
		hilightsMaxPaint.setStrokeWidth(1);
		hilightsMaxPaint.setStyle(Style.STROKE);

		hilightsMinTextPaint = new Paint();
		hilightsMinTextPaint.setColor(Color.rgb(50, 200, 50));
		hilightsMinTextPaint.setAntiAlias(true);
		hilightsMinTextPaint.setStrokeWidth(1);
		hilightsMinTextPaint.setStyle(Style.FILL);
		hilightsMinTextPaint.setTextAlign(Align.LEFT);
		hilightsMinTextPaint.setTextSize(12 * this.getContext().getResources()
				.getDisplayMetrics().density);

		hilightsMaxTextPaint = new Paint();
		hilightsMaxTextPaint.setColor(Color.RED);
		hilightsMaxTextPaint.setAntiAlias(true);
		hilightsMaxTextPaint.setStrokeWidth(1);
		hilightsMaxTextPaint.setStyle(Style.FILL);
		hilightsMaxTextPaint.setTextAlign(Align.LEFT);
		hilightsMaxTextPaint.setTextSize(12 * this.getContext().getResources()
				.getDisplayMetrics().density);

	}

	// accessors

	public int getHighestPrice() {
		return highestPrice;
	}

	public int getLowestPrice() {
		return lowestPrice;
	}

	// setters

	public void setChartRange(Range range) {
	}

	public void setChartData(String name, TreeMap<Date, Integer> data) {
		this.name = name;
		this.data = data;

		// Null or empty data skips the layout request, so onDraw keeps showing any bitmap built
		// earlier.
		if (data == null || data.isEmpty()) {
			return;
		}
		this.requestLayout();
	}

	// drawing helpers

	private void prepareChart() {

		// cal is reused for every date; deltaTime is the window length in milliseconds and becomes
		// the x axis span.
		Calendar cal = (Calendar) nowCal.clone();
		long deltaTime = nowCal.getTimeInMillis()
				- lastYearCal.getTimeInMillis();

		// create data points, find min and max price
		highestPrice = 0;
		lowestPrice = Integer.MAX_VALUE;

		// get data within range
		Vector<Date> remove = new Vector<Date>();
		Date firstDate = null;
		int prevPrice = 0;
		long prevTime = 0;
		// Keys come in ascending date order, so after this loop prevTime and prevPrice hold the
		// newest point older than the window, or stay 0 if there is none.
		for (Date date : data.keySet()) {
			cal.setTime(date);
			int price = data.get(date);

			if (cal.before(lastYearCal)) {
				remove.add(date);
				prevTime = cal.getTimeInMillis();
				prevPrice = price;
				continue;
			}

			if (firstDate == null) {
				firstDate = date;
			}

			if (price > highestPrice) {
				highestPrice = price;
				highestPriceDate = date;
			}
			if (price < lowestPrice) {
				lowestPrice = price;
				lowestPriceDate = date;
			}
		}
		// Removal waits until after iteration because changing the map while iterating its key set
		// would throw. It trims the caller's map, so later layout passes no longer see the earlier
		// point.
		for (Date date : remove) {
			this.data.remove(date);
		}
		// Nothing falls within the last year: there is no point to plot and no highest or lowest
		// price to mark.
		if (data.isEmpty()) {
			return;
		}

		// The first point takes 2 floats and each later point takes 8 (a horizontal segment then a
		// vertical one). The closing segment to "now" takes 2 more. A pre-window point adds a
		// left-edge point of 2, and the first in-window point then takes 8 as well, 12 in all.
		// With 3 in-window points and no earlier point: 8 + 8 + 4 = 20.
		graphPoints = new float[8 + 8 * (data.size() - 2)
				+ ((prevTime != 0) ? 12 : 4)];

		// create grid points
		int priceGridStep = getPriceGridStep(lowestPrice, highestPrice);
		// Rows run from lowestPrice rounded down to a step up to highestPrice rounded down plus
		// one step. Example: low 1234, high 2345, step 500 gives rows 1000 to 2500, a range of
		// 1500 and three grid lines at 1000, 1500 and 2000.
		int lowestPriceGridRow = (Math.abs(lowestPrice / priceGridStep) * priceGridStep);
		int highestPriceGridRow = (Math.abs(highestPrice / priceGridStep) * priceGridStep)
				+ priceGridStep;
		int priceGridRange = highestPriceGridRow - lowestPriceGridRow;
		int priceGridRows = priceGridRange / priceGridStep;

		priceGridPoints = new float[priceGridRows * 4];
		monthGridPoints = new float[13 * 4];
		dates = new Date[13];

		// The label column is as wide as the highest price's text plus padding, and the plot
		// starts to its right.
		String priceGridLbl = priceFormatter.format(highestPrice / 100f);
		float priceGridLblWidth = gridTextPaint.measureText(priceGridLbl)
				+ X_PADDING;

		// Height and width trade places because the bitmap is as wide as the view is tall before
		// onDraw rotates it. xScale is pixels per millisecond across the window, and yScale is
		// pixels per price unit.
		float xScale = ((getHeight() - priceGridLblWidth - (2 * X_PADDING)) * rangeFactor)
				/ deltaTime;
		float yScale = (float) (getWidth() - Y_PADDING_TOP - Y_PADDING_BOTTOM)
				/ priceGridRange;

		int i = 0;
		for (Date date : data.keySet()) {
			cal.setTime(date);
			int price = data.get(date);

			// Fires only on the first in-window point when an older point exists. It sets the
			// left-edge y from a linear blend of the old price and this one, using 2 floats. This
			// price is then plotted as a step from that level, like every later one.
			if (prevPrice != 0 && prevTime != 0) {
				// interpolate between first point (prev year) and first point
				// of the current year
				graphPoints[i] = priceGridLblWidth + X_PADDING;
				// The left-edge y is the straight line between the old point and this one, taken
				// at the window start. Example: 1000 thirty days before the start and 1300 ten
				// days after gives u = 10 days, v = 40 days and y = 1300 - 300 * 0.25 = 1225.
				float deltaprice = prevPrice - price;
				float y = price;
				float u = cal.getTimeInMillis() - lastYearCal.getTimeInMillis();
				float v = cal.getTimeInMillis() - prevTime;
				graphPoints[i + 1] = (-(y + (deltaprice * u / v)) + highestPriceGridRow)
						* yScale + Y_PADDING_TOP;
				prevTime = 0;
				prevPrice = 0;
				i += 2;
			}

			// With no earlier point, the first in-window price is only a start point of two
			// floats, with no segment drawn yet.
			if (i == 0) {
				graphPoints[i] = priceGridLblWidth
						+ X_PADDING
						+ ((cal.getTimeInMillis() - lastYearCal
								.getTimeInMillis()) * xScale);
				// y grows downward, so a price maps to (highestPriceGridRow - price) * yScale
				// below the top padding, and the top grid row sits at Y_PADDING_TOP.
				graphPoints[i + 1] = (-price + highestPriceGridRow) * yScale
						+ Y_PADDING_TOP;
				i += 2;
				continue;
			}

			// Finishes the open horizontal segment at the previous y, adds a vertical segment to
			// this price and opens the next segment at the new point.
			graphPoints[i] = priceGridLblWidth
					+ X_PADDING
					+ ((cal.getTimeInMillis() - lastYearCal.getTimeInMillis()) * xScale);
			graphPoints[i + 1] = graphPoints[i - 1];
			graphPoints[i + 2] = graphPoints[i];
			graphPoints[i + 3] = graphPoints[i + 1];
			graphPoints[i + 4] = graphPoints[i];
			graphPoints[i + 5] = (-price + highestPriceGridRow) * yScale
					+ Y_PADDING_TOP;
			graphPoints[i + 6] = graphPoints[i + 4];
			graphPoints[i + 7] = graphPoints[i + 5];
			i += 8;
		}

		// Closes the last open segment with a horizontal run at the last price out to the right
		// edge, which stands for now.
		graphPoints[i] = priceGridLblWidth
				+ X_PADDING
				+ (nowCal.getTimeInMillis() - lastYearCal.getTimeInMillis())
				* xScale;
		graphPoints[i + 1] = graphPoints[i - 1];

		// The first month column starts at the window start with its hour, minute and second
		// fields set to 0.
		cal.setTime(lastYearCal.getTime());
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		float gridLblY[] = new float[priceGridRows];

		for (int j = 0; j < priceGridRows; j++) {
			gridLblY[j] = (lowestPriceGridRow + j * priceGridStep);
			// Each price row is a horizontal line across the whole window.
			priceGridPoints[j * 4] = priceGridLblWidth
					+ X_PADDING
					+ ((cal.getTimeInMillis() - lastYearCal.getTimeInMillis()) * xScale);
			priceGridPoints[j * 4 + 1] = (-gridLblY[j] + highestPriceGridRow)
					* yScale + Y_PADDING_TOP;
			priceGridPoints[j * 4 + 2] = priceGridLblWidth
					+ X_PADDING
					+ ((nowCal.getTimeInMillis() - lastYearCal
							.getTimeInMillis()) * xScale);
			priceGridPoints[j * 4 + 3] = priceGridPoints[j * 4 + 1];
		}

		int j = 0;
		while (cal.before(nowCal)) {
			// Each month column is a vertical line from the lowest grid row to the highest; the
			// arrays are sized for 13 columns.
			monthGridPoints[j] = priceGridLblWidth
					+ X_PADDING
					+ ((cal.getTimeInMillis() - lastYearCal.getTimeInMillis()) * xScale);
			monthGridPoints[j + 1] = (-lowestPriceGridRow + highestPriceGridRow)
					* yScale + Y_PADDING_TOP;
			monthGridPoints[j + 2] = monthGridPoints[j];
			monthGridPoints[j + 3] = (-highestPriceGridRow + highestPriceGridRow)
					* yScale + Y_PADDING_TOP;
			int k = j / 4;
			dates[k] = cal.getTime();
			// Setting the day to 1 before adding a month puts every column after the first on a
			// month start.
			cal.set(Calendar.DATE, 1);
			cal.add(Calendar.MONTH, 1);

			j += 4;
		}

		// The bitmap measures view height by view width and is built anew on each call.
		bitmap = Bitmap.createBitmap(getHeight() * rangeFactor, getWidth(),
				Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);

		// The name's baseline is one text size plus 3 pixels from the top, inside Y_PADDING_TOP.
		c.drawText(name, 2, 3 + nameTextPaint.getTextSize(), nameTextPaint);

		// draw price lines
		c.drawLines(priceGridPoints, gridPaint);

		// draw price labels
		for (i = 0; i < priceGridRows; i++) {
			// Each label is right-aligned against the label column, 2 pixels above its line.
			String lbl = priceFormatter.format(gridLblY[i] / 100f);
			c.drawText(lbl, priceGridLblWidth - gridTextPaint.measureText(lbl)
					- 2, priceGridPoints[i * 4 + 1] - 2, gridTextPaint);
		}

		// draw month lines
		c.drawLines(monthGridPoints, gridPaint);

		// draw month labels
		for (i = 1; i < 13; i++) {
			// Index 0, the partial month at the window start, gets no label; the other labels sit
			// at the bitmap's bottom edge, just right of their line.
			if (monthGridPoints[i * 4] < 0) {
				// last column
			} else {
				c.drawText(gridDateFormatter.format(dates[i]),
						monthGridPoints[i * 4] + 2, getWidth() - X_PADDING,
						gridTextPaint);

			}
		}

		// draw graph
		c.drawLines(graphPoints, graphPaint);

		// hilights
		float x = priceGridLblWidth
				+ X_PADDING
				+ ((highestPriceDate.getTime() - lastYearCal.getTimeInMillis()) * xScale);
		// The marker uses the same x and y mapping as the graph, so the circle sits on the highest
		// point.
		float y = (-highestPrice + highestPriceGridRow) * yScale
				+ Y_PADDING_TOP;
		c.drawCircle(x, y, 5, hilightsMaxPaint);

		String maxText = String.format(
				"%s (%s)",
				priceFormatter.format(highestPrice / 100f),
				hilightsDateFormatter.format(highestPriceDate) );
		float lblX = x;
		// A label right of the bitmap's middle is moved left by its own width so it grows toward
		// the centre; the max label sits 7 pixels above its marker.
		if (x > getHeight() * 0.5f) {
			lblX -= hilightsMaxTextPaint.measureText(maxText) + 7;
		}
		c.drawText(maxText, lblX + 7, y - 7, hilightsMaxTextPaint);

		x = priceGridLblWidth
				+ X_PADDING
				+ ((lowestPriceDate.getTime() - lastYearCal.getTimeInMillis()) * xScale);
		y = (-lowestPrice + highestPriceGridRow) * yScale + Y_PADDING_TOP;
		c.drawCircle(x, y, 5, hilightsMinPaint);

		String minText = String.format(
				"%s (%s)",
				priceFormatter.format(lowestPrice / 100f),
				hilightsDateFormatter.format(lowestPriceDate) );
		lblX = x;
		if (x > getHeight() * 0.5f) {
			lblX -= hilightsMinTextPaint.measureText(minText) + 7;
		}
		// The min label goes below its marker, one text size plus 7 pixels down, so the two labels
		// sit on opposite sides of their markers.
		c.drawText(minText, lblX + 7, y + hilightsMinTextPaint.getTextSize() + 7, hilightsMinTextPaint);

		refreshDrawableState();

	}

	/**
	 * Picks a grid step in price units from the price spread. Example: a spread of 1111 is above
	 * 800 but not above 1200, so the step is 500; a spread of 800 or less, zero included, gives
	 * 100.
	 */
	private int getPriceGridStep(int lowestPrice, int highestPrice) {

		int delta = highestPrice - lowestPrice;
		if (delta > 120000) {
			return 100000;
		} else if (delta > 80000) {
			return 50000;
		} else if (delta > 12000) {
			return 10000;
		} else if (delta > 8000) {
			return 5000;
		} else if (delta > 1200) {
			return 1000;
		} else if (delta > 800) {
			return 500;
		}

		return 100;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// do the work outside the draw method

		if (this.data != null && !this.data.isEmpty()) {
			// The chart is built here, after the view has a size, because prepareChart needs
			// getWidth and getHeight to build its bitmap.
			prepareChart();
		}
	}

	// drawing

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until prepareChart has produced a bitmap.
		if (monthGridPoints == null || graphPoints == null || bitmap == null)
			return;

		// Moves the bitmap's centre to the origin and rotates it 90 degrees. Shifting by half its
		// swapped size then puts its top-left at the view's origin, so it fills the view.
		matrix.reset();
		matrix.postTranslate(-bitmap.getWidth() / 2f, - bitmap.getHeight()
				/ 2f);
		matrix.postRotate(90);
		matrix.postTranslate(bitmap.getHeight() / 2f,
				bitmap.getWidth() / 2f);
		canvas.drawBitmap(bitmap, matrix, null);

	}

	// event handlers

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The spinner position indexes Range.values(), so it must lie between 0 and 3.
		setChartRange(Range.values()[position]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves touches to the parent views.
		return false;
	}

}
