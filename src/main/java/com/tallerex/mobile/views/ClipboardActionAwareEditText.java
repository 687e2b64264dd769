/*
 * An EditText that reports cut, copy and paste choices from its text context menu to an optional
 * listener before the platform performs the action. onTextContextMenuItem maps the menu id to one
 * of three hooks. Each hook forwards to the listener only when one is set.
 */
package com.tallerex.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.tallerex.mobile.interfaces.EditTextContextActionListener;

public class ClipboardActionAwareEditText extends EditText
{

  private final Context context;
  private EditTextContextActionListener listener;

  public ClipboardActionAwareEditText(Context context)
  {
    super(context);
    this.context = context;
  }

  public ClipboardActionAwareEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
  }

  public ClipboardActionAwareEditText(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.context = context;
  }

  @Override
  public void setText(CharSequence text, TextView.BufferType type)
  {
    super.setText(text, type);
  }

  @Override
  public void setTextSize(float size)
  {
    super.setTextSize(size);
  }

  @Override
  public void setTextSize(int unit, float size)
  {
    super.setTextSize(unit, size);
  }

  /**
   * The listener runs before super acts, so at that moment a cut has not yet removed text and a
   * paste has not yet inserted it. Other ids go straight to super, and the return value is always
   * super's.
   */
  @Override
  public boolean onTextContextMenuItem(int id)
  {
    switch (id)
    {
      case android.R.id.cut:
        onTextCut();
        break;
      case android.R.id.copy:
        onTextCopy();
        break;
      case android.R.id.paste:
        onTextPaste();
        break;
    }

    return super.onTextContextMenuItem(id);
  }

  /**
   * Public, so a caller can fire the hook without any menu action; it does nothing when no
   * listener is set.
   */
  public void onTextCut()
  {
    if(listener != null)
      listener.onTextCut();
  }

  public void onTextCopy()
  {
    if(listener != null)
      listener.onTextCopy();
  }

  public void onTextPaste()
  {
    if(listener != null)
      listener.onTextPaste();
  }

  public EditTextContextActionListener getEditTextContextActionListener()
  {
    return listener;
  }

  /**
   * Passing null turns off all three notifications.
   */
  public void setEditTextContextActionListener(EditTextContextActionListener listener)
  {
    this.listener = listener;
  }

}
