/*
 * Draws a bar whose filled length is proportional to value and shades it with a three-stop
 * gradient: color1 at zero, color2 at divide1, and color3 at divide2 and beyond. Layout attributes
 * set the starting colours, value, divides and orientation. The setters change a field and
 * invalidate the view, so onDraw works out the scale and gradient again from the current fields.
 * onMeasure chooses a long, thin default size along the bar's axis, limited by the parent's
 * measure specs.
 */
package com.veltato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.veltato.foodlog.R;

//-----------------------------------------------------------------------------

/**
 * A control that displays a horizontal or vertical bar, filled with a
 * gradient of three colours up to its current value.
 */
public class ThreeColorBar extends View
{
  /**
   * Orientation codes: horizontal fills from left to right, and vertical fills from the bottom up.
   */
  public static final int ORIENTATION_HORIZONTAL = 1;
  public static final int ORIENTATION_VERTICAL = 2;

  /**
   * These strings are matched exactly against the orientation attribute, and any other text leaves
   * the orientation unchanged.
   */
  public static final String HORIZONTAL_NAME = "horizontal";
  public static final String VERTICAL_NAME = "vertical";

  public int color1 = 0xFF00FF00;      //!< Green
  public int color2 = 0xFFFFFF00;      //!< Yellow
  public int color3 = 0xFFFF0000;      //!< Red
  public int borderColor = 0xFF000000; //!< Black
  /**
   * value, divide1 and divide2 share one scale. The full bar length stands for max(value,
   * divide2), so with the defaults a value of 75 or more fills the bar.
   */
  public int value = 0;
  public int divide1 = 50;
  public int divide2 = 75;
  public int orientation = ORIENTATION_HORIZONTAL;

  /**
   * The path is reset and reused on every draw. It and both paints are created in readAttributes,
   * which every constructor calls.
   */
  public Path path;
  public Paint fillPaint;
  public Paint borderPaint;

  //---------------------------------------------------------------------------

  public ThreeColorBar(Context context)
  {
    super(context);
    // Every constructor reads the attributes and creates the paints before any setter or draw can
    // use borderPaint.
    readAttributes(null, 0);
  }

  //---------------------------------------------------------------------------

  public ThreeColorBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    readAttributes(attrs, 0);
  }

  //---------------------------------------------------------------------------

  public ThreeColorBar(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    readAttributes(attrs, defStyle);
  }

  //---------------------------------------------------------------------------

  private void readAttributes(AttributeSet attrs, int defStyle)
  {
    // Each lookup passes the current field as its fallback, so an attribute missing from the
    // layout keeps the field's initial value.
    TypedArray a = getContext().obtainStyledAttributes(attrs,
                                            R.styleable.ThreeColorBar,
                                            defStyle, 0);
    color1 = a.getColor(R.styleable.ThreeColorBar_color1, color1);
    color2 = a.getColor(R.styleable.ThreeColorBar_color2, color2);
    color3 = a.getColor(R.styleable.ThreeColorBar_color3, color3);
    borderColor = a.getColor(R.styleable.ThreeColorBar_borderColor, borderColor);
    value = a.getInt(R.styleable.ThreeColorBar_value, value);
    divide1 = a.getInt(R.styleable.ThreeColorBar_divider1, divide1);
    divide2 = a.getInt(R.styleable.ThreeColorBar_divider2, divide2);
    // Orientation is a string attribute, compared case-sensitively with the two names.
    String s = a.getString(R.styleable.ThreeColorBar_orientation);
    if (s != null)
    {
      if (s.equals(HORIZONTAL_NAME))
        orientation = ORIENTATION_HORIZONTAL;
      else if (s.equals(VERTICAL_NAME))
        orientation = ORIENTATION_VERTICAL;
    }
    // The TypedArray must be handed back with recycle once all values have been read.
    a.recycle();

    path = new Path();
    fillPaint = new Paint();
    borderPaint = new Paint();
    // Only the border colour is held in a paint. The fill colours are read again on each draw,
    // which is why only setBorderColor has to update a paint.
    borderPaint.setColor(borderColor);
    borderPaint.setStyle(Paint.Style.STROKE);
  }

  //---------------------------------------------------------------------------

  public int getBorderColor()
  {
    return this.borderColor;
  }

  //---------------------------------------------------------------------------

  public int getColor1()
  {
    return this.color1;
  }

  //---------------------------------------------------------------------------

  public int getColor2()
  {
    return this.color2;
  }

  //---------------------------------------------------------------------------

  public int getColor3()
  {
    return this.color3;
  }

  //---------------------------------------------------------------------------

  public int getDivide1()
  {
    return this.divide1;
  }

  //---------------------------------------------------------------------------

  public int getDivide2()
  {
    return this.divide2;
  }

  //---------------------------------------------------------------------------

  public int getValue()
  {
    return this.value;
  }

  //---------------------------------------------------------------------------

  private int resolveDimension(int measure_spec, int default_size)
  {
    int ret_size;

    int mode = MeasureSpec.getMode(measure_spec);
    int size = MeasureSpec.getSize(measure_spec);
    // AT_MOST takes the smaller of the limit and the default, EXACTLY takes the limit, and
    // UNSPECIFIED takes the default. For example, with a default of 200, AT_MOST 150 gives 150 and
    // AT_MOST 300 gives 200.
    if (mode == MeasureSpec.AT_MOST)
      ret_size = (size < default_size) ? size : default_size;
    else if (mode == MeasureSpec.EXACTLY)
      ret_size = size;
    else
      ret_size = default_size;
    return ret_size;
  }

  //---------------------------------------------------------------------------

  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();
    // The content size leaves out the padding, and both the fill and the border are placed inside
    // it.
    int contentWidth = getWidth() - paddingLeft - paddingRight;
    int contentHeight = getHeight() - paddingTop - paddingBottom;

    // Example with value 60, divide1 50 and divide2 75: max is 75, scale is 0.8 and the stops are
    // 0, 0.667, 1, 1. With value 150: max is 150, scale is 1 and the stops are 0, 0.333, 0.5, 1,
    // so the bar is full and the colour bands shrink.
    float max = (float)value;
    if (max <= divide2)
      max = divide2;
    float scale = (float)value / max;

    // color3 appears twice so the span from divide2 to the end is solid color3. The four colours
    // pair with the four stops, which rise in order only while divide1 does not exceed divide2.
    int cols[] = new int[]{ color1, color2, color3, color3 };
    float stops[]
        = new float[]{ 0.0f, (float)divide1/max, (float)divide2/max, 1.0f };

    //--------------
    // Draw the fill.

    Shader shader_gradient = null;
    path.reset();
    // The gradient runs left to right across the content width, and the fill grows from the left
    // padding by scale times that width.
    if (orientation == ORIENTATION_HORIZONTAL)
    {
      shader_gradient = new LinearGradient(0, 0,
                                           contentWidth, 0,
                                           cols, stops,
                                           Shader.TileMode.CLAMP);
      path.addRect(paddingLeft,
                   paddingTop,
                   paddingLeft + scale * (float)contentWidth,
                   paddingTop + contentHeight,
                   Path.Direction.CW);
    }
    else
    {
      // Vertical case: the gradient starts with color1 at the bottom and runs upward, and the fill
      // is anchored at the bottom edge and rises by scale times the height.
      shader_gradient = new LinearGradient(0, contentHeight,
                                           0, 0,
                                           cols, stops,
                                           Shader.TileMode.CLAMP);
      path.addRect(paddingLeft,
                   paddingTop + contentHeight - scale * (float)contentHeight,
                   paddingLeft + contentWidth,
                   paddingTop + contentHeight,
                   Path.Direction.CW);
    }
    // The shader is rebuilt on each draw because the stops depend on value and the divides.
    fillPaint.setShader(shader_gradient);

    // The fill is drawn before the border so the outline stays on top of it.
    canvas.drawPath(path, fillPaint);

    //---------------------
    // Draw the outer rect.

    canvas.drawRect(paddingLeft, paddingTop,
                    paddingLeft + contentWidth - 1,
                    paddingTop + contentHeight - 1,
                    borderPaint);
  }

  //---------------------------------------------------------------------------

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The defaults give a 200 by 20 pixel horizontal bar or a 20 by 200 vertical one before the
    // parent's specs limit them.
    int default_width = 20;
    int default_height = 200;
    if (orientation == ORIENTATION_HORIZONTAL)
    {
      default_width = 200;
      default_height = 20;
    }
    
    int width = resolveDimension(widthMeasureSpec, default_width);
    int height = resolveDimension(heightMeasureSpec, default_height);

    setMeasuredDimension(width, height);
  }

  //---------------------------------------------------------------------------

  public void setBorderColor(int co)
  {
    // borderPaint keeps its own colour, so it must be updated here as well as the field.
    this.borderColor = co;
    borderPaint.setColor(co);
    invalidate();
  }

  //---------------------------------------------------------------------------

  public void setColor1(int co)
  {
    // Each setter invalidates the view, so the new field takes effect at the next onDraw.
    this.color1 = co;
    invalidate();
  }

  //---------------------------------------------------------------------------

  public void setColor2(int co)
  {
    this.color2 = co;
    invalidate();
  }

  //---------------------------------------------------------------------------

  public void setColor3(int co)
  {
    this.color3 = co;
    invalidate();
  }

  //---------------------------------------------------------------------------

  public void setDivide1(int div)
  {
    // divide1 places color2 at the fraction divide1/max of the bar length.
    this.divide1 = div;
    invalidate();
  }

  //---------------------------------------------------------------------------

  public void setDivide2(int div)
  {
    this.divide2 = div;
    invalidate();
  }

  //---------------------------------------------------------------------------

  public void setValue(int val)
  {
    // Changes the fill length. Once value exceeds divide2 it also moves the gradient stops,
    // because max follows value.
    this.value = val;
    invalidate();
  }
}

//-----------------------------------------------------------------------------
// End of file
