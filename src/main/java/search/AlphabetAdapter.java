/*
 * Feeds a ListView one text row per string in items. A row layout is inflated only when no
 * recycled view is passed in, and its TextView is cached in the view's tag.
 */
package search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eduven.cc.bloodTypeDietAB.R;

import java.util.List;

import r1.AlphabetEntry;

public class AlphabetAdapter extends BaseAdapter {

    List<AlphabetEntry> entries;

    private List<String> items;
    private LayoutInflater inflater;

    public AlphabetAdapter(Context context, List<AlphabetEntry> entries, ListView listView, List<String> items) {
        this.items = items;

        inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txtView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.one_item_alphabet, parent, false);
            txtView = convertView.findViewById(R.id.alphabet_text_view);
            // The tag holds the TextView, so a recycled row skips findViewById and only gets new
            // text.
            convertView.setTag(txtView);
        } else {
            txtView = (TextView) convertView.getTag();
        }
        txtView.setText(items.get(position));
        return convertView;
    }
}
