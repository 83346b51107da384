/*
 * A button bound to one property of a data object: createView stores the parent content, data
 * object, layout and size and zoom values, then init builds a fresh XoneCSSButtonV3 from the
 * object and applies the min-size workarounds, margins, sound file, size, text format, caption and
 * background, in that order. Refresh calls createView until bIsCreated is set and refresh
 * afterwards, which re-evaluates the CSS and repeats the same sequence. Click, long-click and
 * touch listeners all point at the parent content. In label-wrap mode the button is moved into a
 * tagged LinearLayout, and visibility and margins then also go to that wrapper.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSButtonV3;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.runnables.PerformClickRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;
import com.pelvera.interfaces.XoneViewInfo;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import xone.utils.StringUtils;

@ScriptAllowed
public class XOneButton extends AppCompatButton implements IXoneView, IViewAssignable, IFloatingView,
    IXoneViewInfo
{
  private IXoneObject dataObject;
  private XoneDataLayout dataLayout;
  private boolean bDisableEdit;
  private String sProp;
  private XoneCSSButtonV3 cssItem;
  /**
   * Drawable resource used as the background when neither an image nor a bgcolor attribute is set;
   * init assigns a default on API 11 and above.
   */
  private int nBackgroundResourceId;
  /**
   * Created on first request in getXoneViewInfo and cached from then on.
   */
  private XoneViewInfo info;
  private int nParentWidth;
  private int  nParentHeight;
  private int  nScreenWidth;
  private int  nScreenHeight;
  /**
   * Zoom factors passed to Utils.getZoom for width and height; only createView stores them, so
   * Refresh keeps the earlier values.
   */
  private int  nZoomX;
  private int  nZoomY;
  
  private IEditBaseContent vParent;
  
  /**
   * Unpressed background image, written by applyBackgroundStyle just before loadBackgroundIcons
   * reads it, so the two calls must stay in this order.
   */
  private Drawable normalBackgroundDrawable;
  /**
   * Set at the end of init, and only when both the data object and the layout are present and the
   * property is not hidden; Refresh uses it to choose between createView and refresh.
   */
  private boolean bIsCreated;
  private boolean bFloating;
  /**
   * init resets this to true, so a value set before init does not affect it; refresh reads it to
   * disable the button.
   */
  private boolean bIsExternalEnabled;
  
  /**
   * File resolved from the "sound" attribute by refreshSoundFile, or null when the attribute is
   * empty; exposed through getSound.
   */
  private File fSound;
  
  public XOneButton(@NonNull
  Context context)
  {
    super(context);
    // Every constructor gives the view the same fixed id.
    initFromConstructor();
  }
  
  public XOneButton(@NonNull
  Context context, @Nullable
      AttributeSet attrs)
  {
    super(context, attrs);
    initFromConstructor();
  }
  
  public XOneButton(@NonNull
  Context context, @Nullable
  AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initFromConstructor();
  }
  
  @Override
  public void setVisibility(int visibility)
  {
    // In label-wrap mode the wrapper carries the margins, so it is shown or hidden together with
    // the button.
    super.setVisibility(visibility);
    if (isLabelWrapHackApplied())
      ((ViewGroup)getParent()).setVisibility(visibility);
  }
  
  // Let touches in transparent areas of the frame pass through
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // The transparency test runs only on ACTION_DOWN; returning false there means the view does
    // not receive the rest of the gesture, which can then reach views beneath the frame.
    if(event.getAction() == MotionEvent.ACTION_DOWN)
    {
      if(getParent().getParent() instanceof EditFramePage)
      {
        if(((EditFramePage)getParent().getParent()).isTouchInTransparentArea(event))
          return false;
      }
    }
    return super.onTouchEvent(event);
  }
  
  @Override
  public void createView(Context context, IXoneAndroidApp xoneApp,
      IEditBaseContent vParent,
      IXoneObject dataObject,
      XoneDataLayout dataLayout,
      Boolean bFloating,
      Boolean bIsSeparator,
      Boolean bIsHidden,
      Boolean bIsDisabled,
      IXoneCSSBaseObject css,
      int nParentWidth,
      int  nParentHeight,
      int  nScreenWidth,
      int  nScreenHeight,
      int nCellIndex,
      List<FrameBitmapData> frameBitmaps,
      int nZoomX,
      int nZoomY) throws Exception
  {
    this.vParent = vParent;
    this.dataObject = dataObject;
    this.dataLayout = dataLayout;
    this.bDisableEdit = bIsDisabled;
    if(css instanceof XoneCSSButtonV3)
    {
      cssItem = (XoneCSSButtonV3)css;
    }
    this.nParentWidth = nParentWidth;
    this.nParentHeight = nParentHeight;
    this.nScreenWidth = nScreenWidth;
    this.nScreenHeight = nScreenHeight;
    this.nZoomX = nZoomX;
    this.nZoomY = nZoomY;
    
    // sProp must be read before init, because every attribute lookup in init uses it.
    sProp = this.dataLayout.getPropData().getPropName();
    
    init();
  }

  @Override
  public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vParent,
      IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth,
      int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> frameBitmaps, int nZoomX, int nZoomY)
          throws Exception
  {
    this.vParent = vParent;
    this.dataObject = dataObject;
    this.dataLayout = dataLayout;
    this.bDisableEdit = bIsDisabled;
    if(css instanceof XoneCSSButtonV3)
    {
      cssItem = (XoneCSSButtonV3)css;
    }
    this.nParentWidth = nParentWidth;
    this.nParentHeight = nParentHeight;
    this.nScreenWidth = nScreenWidth;
    this.nScreenHeight = nScreenHeight;
    
    // The first call builds the view with the application obtained from xoneApp.get() rather than
    // the app argument; later calls only refresh.
    if(!bIsCreated)
    {
      createView(this.getContext(), xoneApp.get(), vParent, dataObject, dataLayout, false, false, false, bIsDisabled, css,
          nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, frameBitmaps, nZoomX, nZoomY);
    }else
    {
      refresh();
    }
  }

  @Override
  public boolean isCreated()
  {
    return bIsCreated;
  }

  @Override
  public void setExternalEnabled(boolean enabled)
  {
    bIsExternalEnabled = enabled;
  }

  @Override
  public void refreshValue(IXoneObject obj, String sFullProp) throws Exception 
  {
    // Text is shown only for a positive label width; a title falls back to caption, and "HTML" in
    // text-spanned renders markup centered. A width of zero or less clears the text so only the
    // background shows.
    if(cssItem.nLabelWidth > 0)
    {
      String sLabel = obj.FieldPropertyValue(sFullProp, "title");
      if(TextUtils.isEmpty(sLabel))
        sLabel = obj.FieldPropertyValue(sFullProp,  "caption");
      
      if("HTML".equals(obj.FieldPropertyValue(sFullProp, "text-spanned")))
      {
        setText(Html.fromHtml(sLabel));
        setGravity(Gravity.CENTER);
      }	
      else
        setText(sLabel);
     
    } else
    {
      setText(null);
    }
  }

  @Override
  public IXoneCSSBaseObject getCSSItem()
  {
    // Always returns null; the CSS object is kept internal.
    return null;
  }
  
  @Override
  public void setFloating(boolean floating)
  {
    bFloating = floating;
  }

  @Override
  public boolean isFloating()
  {
    return bFloating;
  }

  @Override
  public XoneViewInfo getXoneViewInfo()
  {
    if(info == null)
    {
      info = new XoneViewInfo("prop", sProp, dataObject);
    }
    return info;
  }
  
  @ScriptAllowed
  public XOneButton click()
  {
    // performClick has to run on the UI thread, so other threads post it; returning this allows
    // chained script calls.
    if(Utils.isUiThread())
    {
      performClick();
    }
    else
    {
      post(new PerformClickRunnable(this));
    }
    
    return this;
  }

  private void initFromConstructor()
  {
    setId(R.id.editviewbutton);
  }
  
  private void init() throws Exception
  {
    // A hidden property returns before bIsCreated is set, so the next Refresh goes through
    // createView again.
    if (ControlsUtils.isPropertyHidden(dataObject, dataLayout, this.sProp))
    {
      setVisibility(View.GONE);
      return;
    }
    
    // BEGIN workarounds ...

    setMinimumHeight(0);
    // Both the View and TextView minimums are reset so the button can be smaller than the theme
    // default size.
    setMinHeight(0);
    setMinimumWidth(0);
    setMinWidth(0);
    setGravity(Gravity.CENTER);
    // The theme background is removed; applyBackgroundStyle sets the real background later.
    setBackgroundDrawable(null);
    setBackgroundColor(Color.TRANSPARENT);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      setAllCaps(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // On API 21 only the elevation is zeroed; later levels also drop the state list animator so
      // pressing does not lift the button.
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
        setElevation(0.0f); // API 21: only drop the elevation
      else {
        setStateListAnimator(null); // Remove press animations in API > 21
        setElevation(0.0f);
      }
    }

    // END workarounds ...

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      // Default background resource for API 11 and above; applyBackgroundStyle falls back to it
      // when no bgcolor is set.
      nBackgroundResourceId = R.drawable.buttontemplate_simple;
    }
    
    bIsExternalEnabled = true;
    // The CSS passed to createView is discarded and rebuilt from the data object and layout.
    cssItem = null;
    if(dataObject != null && dataLayout != null)
    {
      cssItem = new XoneCSSButtonV3(dataObject, dataLayout, 1);
      // The button is disabled if the property is disabled or external enabling is off.
      bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
      if(!bDisableEdit)
        bDisableEdit = !bIsExternalEnabled;
      
      // The tag must hold sProp before the label-wrap step, because isLabelWrapHackApplied
      // compares the wrapper tag with the prefix plus getTag().
      this.setTag(sProp);
      if(cssItem.LabelWrap)
      {
        // Only has an effect when the button already has a ViewGroup parent.
        applyLabelWrapHack();
      }
      // Margins are applied after any wrapping so they land on the wrapper when it exists.
      applyMargins();
      
      refreshSoundFile();
      
      // Precondition: layout params must already be set, because refreshSize writes width and
      // height into them.
      refreshSize();
      
      XoneCSS.applyFormatToButtonV3(this, cssItem, getScaleFontSize(dataObject));
      
      refreshValue(dataObject, sProp);
      
      // Runs after the enabled state is computed, since the disabled image is chosen from
      // bDisableEdit.
      applyBackgroundStyle();
      
      setEnabled(!bDisableEdit);
      this.setTag(sProp);
      this.setOnClickListener(vParent);
      this.setOnLongClickListener(vParent);
      this.setOnTouchListener(vParent);
      if(!bDisableEdit)
      {
        // Inside a collection list the button stays clickable but not focusable, so it does not
        // take focus away from the list row.
        if(vParent instanceof ICollectionListView)
        {
          this.setClickable(true);
          this.setFocusable(false);
          this.setFocusableInTouchMode(false);
        }
      }else
      {
        this.setClickable(false);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
      }
      // Reassigning the changed params requests a new layout pass.
      setLayoutParams(getLayoutParams());
      vParent.animateProperty(getContext(), this, dataObject, sProp, false, getVisibility());
      bIsCreated = true;
    }
  }
  
  /**
   * Empty image names give null. The name is resolved against the app execution path, then
   * replaced by its localized file name, and loaded fitted to the given layout width and height; a
   * failed load is logged in debug builds and returns null.
   */
  private static Drawable getNormalBackgroundDrawable(String sImage, ViewGroup.LayoutParams lp) throws IOException
  {
    final IXoneAndroidApp xoneApp = getApp();
    if(TextUtils.isEmpty(sImage))
      return null;

    final Context context = (Context) xoneApp;
    final String sFilePath = LocalizationUtils.getLocaleFileName(context, Utils.getAbsolutePath(xoneApp.getAppName(),
      xoneApp.getExecutionPath(), sImage, false, 2),
      xoneApp.useTranslation());
    
    Drawable drawable = xoneApp.loadExternalFixedDrawableFile(context, sFilePath, 0, lp.width, lp.height);
    if (drawable == null && Utils.isDebuggable(context))
      Utils.DebugLogError("XoneAndroidFramework", "Cannot load image file " + sFilePath);

    return (drawable);
  }
  
  /**
   * With no distinct pressed image, the normal drawable is used directly. Otherwise a
   * StateListDrawable lists the unpressed entry first, and the pressed image is added only when it
   * loads; if it fails, only the unpressed entry exists.
   */
  private void loadBackgroundIcons(XoneCSSButtonV3 css, String sNormalImage, ViewGroup.LayoutParams lp) throws IOException
  {
    if(TextUtils.isEmpty(sNormalImage))
      return;
    
    String sImgSel = css.sImageSelected;
    if(TextUtils.isEmpty(sImgSel) || sNormalImage.equals(sImgSel))
    {
      setBackgroundDrawable(normalBackgroundDrawable);
      return;
    }

    final Context context = getApplicationContext();
    final IXoneAndroidApp xoneApp = getApp();
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { -android.R.attr.state_pressed }, normalBackgroundDrawable);
    if(!TextUtils.isEmpty(sImgSel))
    {
      final String sFilePathSel = LocalizationUtils.getLocaleFileName(context, Utils.getAbsolutePath(xoneApp.getAppName(),
          xoneApp.getExecutionPath(),
          sImgSel,
          false, 2),
          xoneApp.useTranslation());
      
      BitmapDrawable drawableSel = (BitmapDrawable)xoneApp.loadExternalFixedDrawableFile(context, sFilePathSel, 0, lp.width, lp.height);
      if (drawableSel != null)
        drawable.addState(new int[] { android.R.attr.state_pressed }, drawableSel);
    }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      Drawable drawableSel = normalBackgroundDrawable;
      if (drawableSel instanceof BitmapDrawable)
      {
        Bitmap bmp = ((BitmapDrawable)drawableSel).getBitmap();
        BitmapDrawable drawable1 = new BitmapDrawable(Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig()));
        Paint pntToApply = new Paint();
        pntToApply.setAlpha(60);
        
        // Draw on a new bitmap so the normal drawable stays untouched
        Canvas cnv1 = new Canvas(drawable1.getBitmap());
        // Apply a gray fill
        cnv1.drawColor(Color.GRAY);
        cnv1.drawARGB(0, 255, 255, 255);
        
        // Now draw the source image over the fill applying the pntToApply
        // (alpha provided)...
        Bitmap bmpToPaint;
        int nWidth = bmp.getWidth();
        int nHeight = bmp.getHeight();
        if (nWidth > Utils.toPixels(context, 8) && nHeight > Utils.toPixels(context, 8))
        {
          bmpToPaint = Bitmap.createScaledBitmap(bmp, (int)(nWidth - Utils.toPixels(context, 8)), (int)(nHeight - Utils.toPixels(context, 8)), true);
          cnv1.drawBitmap(bmpToPaint, (int)Utils.toPixels(context, 4), (int)Utils.toPixels(context, 4), pntToApply);

        }
        else
        {
          bmpToPaint = Bitmap.createScaledBitmap(bmp, nWidth , nHeight, true);
          cnv1.drawBitmap(bmpToPaint, 0, 0, pntToApply);
        }
        
        lp.width = nWidth;
        lp.height = nHeight;
        
        drawable1.invalidateSelf();
        if (!bmp.equals(bmpToPaint))
        {
          bmpToPaint.recycle();
        }
        drawableSel = drawable1;
        drawable.addState(new int[] { android.R.attr.state_pressed }, drawableSel);                 
      }

    }
    setBackgroundDrawable(drawable);
  }
  
  /**
   * From API 21 on, the theme selectableItemBackground is layered over the current background so
   * the ripple draws on top; without a background the ripple alone is used. The typed array is
   * recycled in finally even if reading fails.
   */
  private void addRippleEffect()
  {
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
      return;

    TypedArray ta = getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
    try
    {
      Drawable rippleBackground = ta.getDrawable(0);
      Drawable standardBackground = getBackground();
      if(standardBackground != null)
      {
        Drawable[] layers = new Drawable[2];
        layers[0] = standardBackground;
        layers[1] = rippleBackground;
        
        LayerDrawable layerList = new LayerDrawable(layers);
        setBackgroundDrawable(layerList);
      } else
      {
        setBackgroundDrawable(rippleBackground);  
      }
    } finally
    {
      ta.recycle();
    }    
  }
  
  /**
   * A collection's scale-fontsize attribute overrides the app setting; with no collection, or when
   * the attribute does not parse, the app setting is used. A null object gives false.
   */
  private static boolean getScaleFontSize(IXoneObject obj) throws Exception
  {
    if(obj == null)
      return false;
    
    IXoneAndroidApp xoneApp = obj.getOwnerApp().getAndroidApp();
    IXoneCollection col = obj.getOwnerCollection();
    if(col == null)
    {
      return xoneApp.isScaleFontsize();
    }else
    {
      return StringUtils.ParseBoolValue(col.CollPropertyValue("scale-fontsize"), xoneApp.isScaleFontsize());
    }
  }
  
  /**
   * Replaces the button at the same child index with a LinearLayout that takes over the button's
   * original layout params while the button itself becomes wrap_content. After this,
   * getLayoutParams returns LinearLayout params, which refreshSize then edits.
   */
  private void applyLabelWrapHack() {
    ViewParent viewParent = getParent();
    if (!(viewParent instanceof ViewGroup))
      return;

    ViewGroup parent = (ViewGroup) viewParent;
    ViewGroup.LayoutParams lp = getLayoutParams();
    int idx = parent.indexOfChild(this);
    parent.removeView(this);

    LinearLayout wrapHackLayout = new LinearLayout(getContext());
    wrapHackLayout.addView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    // This tag must match what isLabelWrapHackApplied rebuilds from the prefix and getTag(), so
    // sProp and the view tag have to stay equal.
    wrapHackLayout.setTag("##labelwrap-button-hack##" + sProp);

    parent.addView(wrapHackLayout, idx, lp);
  }
  
  private void refresh() throws Exception
  {
    IXoneObject obj = dataObject;
    if(obj == null || dataLayout == null)
      return;
    final IXoneAndroidApp xoneApp = getApp();
    
    sProp = dataLayout.getPropData().getPropName();

    // While code is hot-swapped the CSS is rebuilt from scratch, because its properties may not be
    // evaluated; otherwise the existing item is only re-evaluated.
    if(xoneApp.isHotswappingCode())
    {
      // Properties could be not evaluated. Force here a properties evaluation...
      cssItem = new XoneCSSButtonV3(obj, dataLayout, 1);
    } else
    {
      if(cssItem != null)
      {
        XoneCSS.fillEvaluatedProps(obj, cssItem, sProp);
      } else
      {
        // No CSS item yet, build it
        cssItem = new XoneCSSButtonV3(obj, dataLayout, 1);
      }
    }


    boolean bHidden = ControlsUtils.isPropertyHidden(obj, dataLayout, sProp);
    
    // bDisableEdit only ever turns true here, so once disabled the button stays disabled across
    // refreshes until init recomputes it.
    if(!bDisableEdit)
      bDisableEdit = !bIsExternalEnabled;
    if(!bDisableEdit)
      bDisableEdit = ControlsUtils.isPropertyDisabled(obj, dataLayout, sProp);

    applyMargins();
    
    refreshSoundFile();
    
    refreshSize();
    
    XoneCSS.applyFormatToButtonV3(this, cssItem, getScaleFontSize(obj));
    
    refreshValue(obj, sProp);
    
    applyBackgroundStyle();
    
    ViewGroup.LayoutParams lp = getLayoutParams();
    
    setEnabled(!bDisableEdit);
    // A hidden property has its margins and padding zeroed, but only when the params support
    // margins; visibility itself is left to animateProperty.
    if(bHidden)
    {
      // Remove margins
      if (lp instanceof ViewGroup.MarginLayoutParams)
      {
        ((ViewGroup.MarginLayoutParams)lp).setMargins(0, 0, 0, 0);
        setPadding(0, 0, 0, 0);
      }
    }
    setLayoutParams(lp);
    vParent.animateProperty(getContext(), this, obj, sProp, bHidden, getVisibility());
  }
  
  private void refreshSoundFile() throws Exception
  {
    // An empty sound attribute clears the file; a path that cannot be resolved throws, which stops
    // init or refresh at this point.
    String sSound = dataObject.FieldPropertyValue(sProp, "sound");
    if (!TextUtils.isEmpty(sSound))
    {
      final IXoneAndroidApp xoneApp = getApp();
      String sSoundFileName = Utils.getAbsolutePath(xoneApp.getAppName(), xoneApp.getExecutionPath(), sSound, 1);
      if (TextUtils.isEmpty(sSoundFileName))
        throw new FileNotFoundException("Cannot find sound file " + sSoundFileName);
      this.fSound = new File(sSoundFileName);
    }else
    {
      fSound = null;
    }
    
  }
  
  /**
   * Width and height come from the width and height attributes, with -1 meaning unresolved. With
   * keep-aspect-ratio, one of them is required: if width is given, height is derived from the
   * background bitmap's proportions and the height attribute is ignored; with only height, width
   * is derived. Without a bitmap, both are resolved on their own.
   */
  private void refreshSize() throws Exception
  {
    final IXoneAndroidApp xoneApp = getApp();
    int nWidth, nHeight;
    ViewGroup.LayoutParams lp = getLayoutParams();
    
    String sWidth = dataObject.FieldPropertyValue(sProp, "width");
    String sHeight = dataObject.FieldPropertyValue(sProp, "height");
    boolean bKeepAspectRatio = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "keep-aspect-ratio"), false);
    
    if(bKeepAspectRatio)
    {
      if(TextUtils.isEmpty(sWidth) && TextUtils.isEmpty(sHeight))
      {
        // keep-aspect-ratio needs at least one dimension to scale from.
        throw new IllegalArgumentException("Attribute keep-aspect-ratio is set to true but no width or height attribute was defined");
      }
      
      //BEGIN Get image and apply fixed size to it as of size attribute
      Bitmap fixedBitmap = null;
      Drawable d = getNormalBackgroundDrawable(cssItem.sImage, getLayoutParams());
      if (d instanceof BitmapDrawable)
        fixedBitmap = ((BitmapDrawable)d).getBitmap();
        
      if(fixedBitmap == null)
      {
        nWidth = getResolvedWidth(sWidth);
        nHeight = getResolvedHeight(sHeight);
      }else
      {
        if(!TextUtils.isEmpty(sWidth))
        {
          nWidth = getResolvedWidth(sWidth);
          
          if(fixedBitmap != null)
          {
            PicturesUtils.Size size = PicturesUtils.getProportionalSize(fixedBitmap, nWidth, 0);
            nWidth = size.getWidth();
            nHeight = size.getHeight();
          }else
          {
            nHeight = getResolvedHeight(sHeight);
          }
        }else
        {
          nHeight = getResolvedHeight(sHeight);
          if(fixedBitmap != null)
          {
            PicturesUtils.Size size = PicturesUtils.getProportionalSize(fixedBitmap, 0, nHeight);
            nWidth = size.getWidth();
            nHeight = size.getHeight();
          }else
          {
            nWidth = getResolvedWidth(sWidth);
          }
        }
      }
      //END Get image and apply fixed size to it as of size attribute
    }else
    {
      nWidth = getResolvedWidth(sWidth);
      nHeight = getResolvedHeight(sHeight);
    }

    if(nWidth >= 0)
    {
      lp.width = Utils.getZoom(nWidth, this.nZoomX);
    }else
    {
      // Without a width, the label width in characters sets it: for example, 10 characters with an
      // "M" 12 px wide gives 10 × 14 = 140 px before zoom and 9 ems. A label width of zero sets
      // width 0 and 0 ems.
      if(cssItem.nLabelWidth >= 0)
      {
        Rect rcSize = Utils.getTextSize("M", Paint.Align.LEFT, getTextSize(), getTypeface());
        lp.width = Utils.getZoom(cssItem.nLabelWidth * (rcSize.width() + 2), this.nZoomX);

        if(cssItem.nLabelWidth > 2)
        {
          setEms(cssItem.nLabelWidth - 1);
        }else
        {
          setEms(cssItem.nLabelWidth);
        }
      }
    }
  
    // An unresolved height of -1 leaves the current layout height untouched.
    if(nHeight >= 0)
    {
      lp.height = Utils.getZoom(nHeight, nZoomY);
    }
    // width-to-text runs last, so it overrides any width computed above.
    boolean bWidthToText = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(dataObject, sProp, "width-to-text", ""), false);
    if(bWidthToText)
    {
      lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    
    // Inner padding is applied only when an explicit positive width or height was resolved.
    if(nWidth > 0 || nHeight > 0)
    {
      ControlsUtils.setInsidePadding(xoneApp, getContext(), this,
          cssItem.lPadding,
          cssItem.tPadding,
          cssItem.rPadding,
          cssItem.bPadding,
          nParentWidth, nParentHeight,
          nScreenWidth, nScreenHeight);
    }
  }

  private int getResolvedWidth(final String sWidth)
  {
    // Resolves against the app base width, parent and screen widths; -1 is passed as the fallback
    // result.
    return Utils.getDimensionFromString(getResources(), sWidth, xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth, -1);
  }

  private int getResolvedHeight(final String sHeight)
  {
    return Utils.getDimensionFromString(getResources(), sHeight, xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight, -1);
  }

  private void applyMargins() throws Exception 
  {
    // Floating views skip margins; in label-wrap mode the wrapper gets them instead of the button.
    if (isFloating())
      return;
    
    if (isLabelWrapHackApplied())
      ControlsUtils.applyMarginsToView((View) getParent(), dataObject, sProp, 
          nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
    else  
      ControlsUtils.applyMarginsToView(this, dataObject, sProp, 
          nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
  }

  @SuppressWarnings("deprecation")
  private void applyBackgroundStyle() throws Exception 
  {
    // Background priority: the disabled image (when img-disabled is set and the button is
    // disabled), then the normal image, then bgcolor colors, then nBackgroundResourceId.
    ViewGroup.LayoutParams lp = this.getLayoutParams();

    String bgImage = cssItem.sImage;

    if(cssItem.nLabelWidth > 0)
    {
      applyTextColorsFromCss();
    }

    if (!TextUtils.isEmpty(dataObject.FieldPropertyValue(sProp, "img-disabled")) && bDisableEdit)
    {
      normalBackgroundDrawable = getNormalBackgroundDrawable(cssItem.sImageDisabled, lp); 
      loadBackgroundIcons(cssItem, cssItem.sImageDisabled, lp);
    }else if(!TextUtils.isEmpty(bgImage))
    {
      setBackgroundColor(Color.TRANSPARENT);
      
      normalBackgroundDrawable = getNormalBackgroundDrawable(bgImage, lp);
      loadBackgroundIcons(cssItem, bgImage, lp);
    }else
    {
      String sBg = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp, "", "bgcolor");
      String sBgSel = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp, "", "bgcolor-pressed");
      String sBgNA = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp, "", "bgcolor-disabled");
      
      if (TextUtils.isEmpty(sBg))
      {
        this.setClickable(true);
        
        this.setBackgroundResource(nBackgroundResourceId);
      }
      else
      {
        this.setClickable(true);
        int[] sCol = UtilsColors.getIntegerColors(sBg, 1);
        // The color is parsed once here only to detect a single zero color, which means no
        // background, and to supply the default border color.
        if(sCol.length == 1 && sCol[0] == 0)
        {
          this.setBackgroundDrawable(null);
        }else
        {
          float[] radii;
          // Eight values give x and y radii for the four corners; rounding applies only without a
          // background image and when a radius is set, meaning not -1.
          if (XoneCSS.doesNotHaveBackgroundImage(cssItem) && cssItem.nCornerRadius != -1)
          {
               radii = new float[]{cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius};
          }
          else
          {
            radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
          }
          
          int[] sColors = UtilsColors.getIntegerColors(sBg);
          // Pressed and disabled colors fall back to the normal colors when their attributes are
          // empty, and the border color falls back to the first background color.
          Drawable drw = DrawUtils.getMultipleStateColorV3(
              sColors,
              TextUtils.isEmpty(sBgSel) ? sColors : UtilsColors.getIntegerColors(sBgSel),
              TextUtils.isEmpty(sBgNA) ? sColors : UtilsColors.getIntegerColors(sBgNA),
                  cssItem.BorderWidth, 
                  UtilsColors.getIntegerColor(cssItem.BorderColor, sCol[0]),
                  radii,
                  cssItem.nCornerRadius);
          this.setBackgroundDrawable(drw);
        }
      }
    } 

    // Runs after every branch, so the ripple is layered over whatever background was chosen.
    addRippleEffect();
  }

  @SuppressWarnings("deprecation")
  private void applyTextColorsFromCss() {
    // Default text color is opaque black, and the pressed and disabled colors fall back to it.
    // ColorStateList takes the first matching state, so pressed must come before enabled.
    int textColor = StringUtils.SafeToColor(cssItem.sForecolor, 0xff000000);
    int textColorDisabled = StringUtils.SafeToColor(cssItem.sForecolorDisabled, textColor);
    int textColorPressed = StringUtils.SafeToColor(cssItem.sForecolorPressed, textColor);

    int[][] states = new int[][]{
        new int[]{android.R.attr.state_pressed},
        new int[]{android.R.attr.state_enabled},
        new int[]{-android.R.attr.state_enabled},
    };
    int[] colors = new int[]{
        textColorPressed,
        textColor,
        textColorDisabled
    };
    ColorStateList textColors = new ColorStateList(states, colors);
    setTextColor(textColors);
  }
  
  /**
   * True only when the parent is a LinearLayout whose tag equals the label-wrap prefix plus this
   * view's tag, which init sets to sProp.
   */
  private boolean isLabelWrapHackApplied() {
    ViewParent viewParent = getParent();
    if (!(viewParent instanceof LinearLayout))
      return false;

    ViewGroup parent = (ViewGroup) viewParent;
    Object tag = parent.getTag();
    if (tag == null)
      return false;

    return (tag.equals("##labelwrap-button-hack##" + getTag()));
  }
  
  public File getSound()
  {
    return fSound;
  }
  
  public String getPropName()
  {
    return sProp;
  }
  
  public IXoneObject getDataObject()
  {
    return dataObject;
  }
  
  /**
   * Takes effect on the next applyBackgroundStyle, and only when no image and no bgcolor are set.
   */
  public void setBackgroundResourceId(int nBackgroundResourceId)
  {
    this.nBackgroundResourceId = nBackgroundResourceId;
  }

  private Context getApplicationContext()
  {
    return getContext().getApplicationContext();
  }
  private static IXoneAndroidApp getApp(){ return xoneApp.get(); }
}
