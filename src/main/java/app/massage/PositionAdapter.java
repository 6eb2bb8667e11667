/*
 * Feeds the position grid with one cell per entry in the name table, each showing a scaled image
 * loaded through its own ImageLoader. getView inflates a cell or reuses a recycled one through a
 * ViewHolder kept in the view tag, starts an image load for the index and stores the index in the
 * holder. A click reads that index back from the tag and hands it to the listener.
 */
package app.massage;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvimex.home.AppConfig;

import java.util.ArrayList;

class PositionAdapter extends BaseAdapter {
    // * Fields
    private Context context;
    private LayoutInflater inflater;

    private ImageLoader imageLoader;
    /**
     * Pixel size passed to the loader for decoding; itemHeight also fixes each row's height.
     */
    private int itemWidth = -1, itemHeight = 100;
    /**
     * Clicks are ignored until setListener replaces this default.
     */
    private PositionSelectListener listener = new PositionSelectListener() {
        @Override
        public void onPositionSelected(int _position) {
            // Do nothing
        }
    };

    class ViewHolder {
        ViewGroup container;
        ImageView image;
        TextView title;
        int position;
    }

    private ArrayList items;

    // * Ctor
    public PositionAdapter(Context _context, ArrayList _items, int _width, int _height) {
        context = _context;
        items = _items;

        itemHeight = _height;
        itemWidth = _width;

        inflater = LayoutInflater.from(_context);

        imageLoader = new ImageLoader(_context);
    }

    // * Inherited methods
    @Override
    public String getItem(int _index) {
        if (AppConfig.logEnabled)
            Log.i("TENS", "getItem, _index=" + _index);
        return (String)items.get(_index);
    }

    public void setListener(PositionSelectListener _listener) {
        listener = _listener;
    }

    @Override
    public int getCount() {
        // The count comes from the name table, not from items, so the grid has thirteen cells
        // whatever list is passed.
        return PositionNames.POSITION_IMAGE_NAMES.length;
    }

    @Override
    public long getItemId(int _index) {
        return _index;
    }

    @Override
    public View getView(int _index, View _view, ViewGroup _parent) {
        ViewHolder holder;
        if (_view == null) {
            _view = inflater.inflate(2131296260, null);
            holder = new ViewHolder();
            holder.container = (ViewGroup)_view.findViewById(2131165603);
            holder.image = (ImageView)_view.findViewById(2131165415);
            holder.title = (TextView)_view.findViewById(2131165196);
            // Only freshly inflated cells get the row height; recycled cells keep the one they
            // already have.
            _view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
        } else
            holder = (ViewHolder)_view.getTag();

        holder.title.setVisibility(View.GONE);

        // Every bind, including one on a recycled cell, starts a new load task for that cell's
        // image view.
        imageLoader.loadImage(_index, holder.image, itemWidth, itemHeight);
        holder.position = _index;
        _view.setTag(holder);
        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                ViewHolder holder = (ViewHolder)_v.getTag();
                listener.onPositionSelected(holder.position);
            }
        });

        return _view;
    }
}
