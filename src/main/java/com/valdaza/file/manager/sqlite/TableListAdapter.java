/*
 * List adapter for strings, showing each one on a single line next to an icon. With drawPosition
 * false the icon is the table drawable; with true, as TableListData uses it, setFile draws the
 * 1-based row number onto a new 72 by 52 bitmap and shows that bitmap instead. getView reuses rows
 * through ViewHolder tags. setListItems must be called before the list queries the adapter, since
 * getCount reads mFiles directly; the adapter keeps the caller's list rather than a copy.
 */
package com.valdaza.file.manager.sqlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.apps.R;

import java.util.List;

public class TableListAdapter extends BaseAdapter {

    /**
     * Caches a row's icon and text views so recycled rows skip findViewById.
     */
    public class ViewHolder {

        private ImageView mFileIcon;
        private TextView mFileName;

        /**
         * The layout params are rebuilt on every call, so a recycled row always gets the same
         * centred icon and margins.
         */
        private void setFile(int position, String item) {
            mFileName.setSingleLine(true);
            mFileName.setText(item);

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.CENTER_VERTICAL);
            p.setMargins(15, 25, 20, 25);
            mFileIcon.setLayoutParams(p);
            mFileIcon.setImageResource(R.drawable.table);

            // replace the icon with the row number drawn on a translucent box
            if (mDrawPos) {
                Bitmap bitmap = Bitmap.createBitmap(TEXTURE_WIDTH, TEXTURE_HEIGHT,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Clears the new bitmap to fully transparent before drawing.
                canvas.drawARGB(0, 0, 0, 0);
                mPaint.setColor(0x40808080);
                // The grey fill uses alpha 0x40 (about a quarter opaque) and is inset by 2 px,
                // covering (2,2) to (70,50).
                canvas.drawRect(2, 2, TEXTURE_WIDTH - 2, TEXTURE_HEIGHT - 2, mPaint);
                mPaint.setTextSize(32.0f);
                mPaint.setAntiAlias(true);
                mPaint.setColor(0xFFFFFFFF);
                // The baseline sits at y = 42, so position 0 draws "1" and position 99 draws "100"
                // in 32 px white text.
                canvas.drawText("" + (position + 1), 2, TEXTURE_HEIGHT - 10, mPaint);
                mFileIcon.setImageBitmap(bitmap);
            }
        }
    }

    private List<String> mFiles;
    private LayoutInflater mInflater;
    /**
     * One Paint is shared by all rows; its colour and size are set again before each use.
     */
    private Paint mPaint = new Paint();

    private boolean mDrawPos;
    private static final int TEXTURE_WIDTH = 72;

    private static final int TEXTURE_HEIGHT = 52;

    public TableListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mDrawPos = false;
    }

    public TableListAdapter(Context context, boolean drawPosition) {
        mInflater = LayoutInflater.from(context);
        mDrawPos = drawPosition;
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public String getItem(int position) {
        return mFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fb_list_item_db, null);
            holder = new ViewHolder();
            holder.mFileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.mFileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A position past the list end returns null instead of a row.
        if (position >= mFiles.size())
            convertView = null;
        else {
            String file = mFiles.get(position);
            holder.setFile(position, file);
        }

        return convertView;
    }

    public List<String> getListItems() {
        return mFiles;
    }

    /**
     * Stores the given list by reference, so TableList's later view of mTables and this adapter
     * are the same list.
     */
    public void setListItems(List<String> list) {
        mFiles = list;
    }
}
