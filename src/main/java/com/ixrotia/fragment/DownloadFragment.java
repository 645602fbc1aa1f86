/*
 * Lists the files offered for download and lets the user download, view, share or delete each one.
 * listFile fetches a JSON array on a background thread through Transfer.getFileList, builds one
 * DownloadFile per entry and posts showFileList to the UI thread, which inflates a row with an
 * icon, name, mime type and size. Tapping a row's description toggles its button bar and hides
 * every other bar. The buttons use three shared click listeners that find their DownloadFile
 * through the ID_DOWNLOAD tag on the bar. The root and inflater saved in onCreateView are used by
 * every later call, so listFile needs the view to exist first.
 */
package com.ixrotia.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.ixrotia.DownloadFile;
import com.ixrotia.R;
import com.ixrotia.Transfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFragment extends Fragment {

    /**
     * Kept from onCreateView so rows built later, from posted UI-thread tasks, can inflate their
     * layouts.
     */
    private LayoutInflater inflater;
    private View root;

    /**
     * Disabling the button at once stops further taps on it from reaching this listener. The file
     * is found through the ID_DOWNLOAD tag that showFileList puts on the button's parent bar, and
     * sizeSI is filled from size right before AddTransfer.
     */
    private View.OnClickListener ListenerDL = v -> {
        v.setEnabled(false);
        LinearLayout layout = (LinearLayout) v.getParent();
        Button button = (Button) v;
        button.setText(String.format("Download pending"));

        Integer id = (Integer) layout.getTag(R.id.ID_DOWNLOAD);
        DownloadFile file = (DownloadFile) DownloadFile.getFileById(id);
        file.sizeSI = Transfer.humanReadableByteCountBin(file.size);
        file.AddTransfer();
    };

    /**
     * Plain text is shared as the text itself, read line by line with a newline appended after
     * each line, so a file with no trailing newline gains one. Other types are shared as a stream
     * URI. If reading fails, text stays null and the share chooser still opens.
     */
    private View.OnClickListener ListenerShare = v -> {
        LinearLayout layout = (LinearLayout) v.getParent();

        Integer id = (Integer) layout.getTag(R.id.ID_DOWNLOAD);
        DownloadFile dl = (DownloadFile) DownloadFile.getFileById(id);

        if (dl.mime.equals("text/plain")) {
            String text = null;
            try {
                InputStream is = getActivity().getContentResolver().openInputStream(dl.uri);
                BufferedReader buf = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = buf.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                buf.close();
                text = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(dl.mime);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Can't share " + dl.mime, Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, dl.uri);
                intent.setType(dl.mime);
                // The read grant lets the chosen app open dl.uri without its own access to it.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Can't share " + dl.mime, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Opens the file in an external app picked by its mime type; when no app handles that type,
     * the ActivityNotFoundException becomes a toast.
     */
    private View.OnClickListener ListenerView = v -> {
        LinearLayout layout = (LinearLayout) v.getParent();

        Integer id = (Integer) layout.getTag(R.id.ID_DOWNLOAD);
        DownloadFile dl = (DownloadFile) DownloadFile.getFileById(id);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(dl.uri, dl.mime);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "No " + dl.mime + " viewer", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * No arguments are placed in a Bundle; the fragment gets all its data from listFile.
     */
    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_download, container, false);
        this.inflater = inflater;
        // The first listing is started from the Timer's thread after the delay; cancelling inside
        // run ends the timer after this single use.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                listFile();
                timer.cancel();
            }
        }, 100);//wait 100 ms before listing files
        SwipeRefreshLayout refresh = root.findViewById(R.id.refresh);
        // setRefreshing(false) runs as soon as listFile has started its thread, so the spinner
        // stops before the new list arrives.
        refresh.setOnRefreshListener(() -> {
            listFile();
            refresh.setRefreshing(false);
        });
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item id is the pressed view's id, which showFileList set with generateViewId on the
        // description layout; onContextItemSelected uses it to find that layout again.
        menu.add(0, v.getId(), 0, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle() == "Delete") {
            // The description layout carries the same ID_DOWNLOAD tag as the button bar, so it
            // leads to the same file.
            DownloadFile file = (DownloadFile) DownloadFile.getFileById((Integer) ((LinearLayout) root.findViewById(item.getItemId())).getTag(R.id.ID_DOWNLOAD));
            // Deletion runs off the UI thread; the snackbar with deleteFile's message is posted
            // back, then listFile rebuilds the list from a new fetch.
            new Thread(() ->{
                try {
                    String message = file.deleteFile();
                    System.out.println(message);
                    Transfer.activity.runOnUiThread(() -> Snackbar.make(Transfer.activity.findViewById(R.id.view_pager), message, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show());
                    listFile();
                } catch (IOException e) {
                    String ExceptionName = e.getClass().getSimpleName();
                    String ExceptionMess = e.getMessage();
                    // An IOException without a message shows no snackbar.
                    if(ExceptionName == null || ExceptionMess == null) return;
                    Transfer.errorSnackbar(ExceptionMess);
                }
            }).start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each call rebuilds the whole list: it fetches on a new thread, then shows either a centered
     * placeholder for an empty array or a cleared layout followed by one row per JSON entry.
     */
    public void listFile() {
        new Thread(() -> {
            TextView title = new TextView(Transfer.activity);
            LinearLayout main_layout = root.findViewById(R.id.main_layout);

            try {
                String data = Transfer.getFileList();

                // Only the exact text "[]" counts as empty; "[ ]" would parse to a zero-length
                // array, so the layout is cleared, gets its separator and no rows.
                if (data.equals("[]")) {
                    Transfer.activity.runOnUiThread(() -> {
                        title.setTextSize(18); //FIXME: put this in data/style
                        title.setGravity(Gravity.CENTER);
                        main_layout.removeAllViews();
                        main_layout.addView(title);
                        title.setHeight(1000);
                        title.setText("No file to download");
                    });
                } else {
                    // Posts from one background thread run in order, so this clear and separator
                    // come before every row posted in the loop. Transfer.activity is used because
                    // getActivity() is null once the user has left the screen.
                    Transfer.activity.runOnUiThread(() -> {
                        main_layout.removeAllViews();
                        View line = inflater.inflate(R.layout.horizontal_line, null);
                        main_layout.addView(line);
                    });
                    try {
                        JSONArray array = new JSONArray(data);
                        for (int i = 0; i < array.length(); i++) {
                            // The fresh view id also becomes the DownloadFile id, the bar's view
                            // id and both ID_DOWNLOAD tags, which is how the listeners and the
                            // context menu reach this file.
                            Integer id = View.generateViewId();
                            DownloadFile trFile = new DownloadFile(id);
                            JSONObject row = array.getJSONObject(i);

                            //fill trFile with data from JSONObject
                            trFile.name = row.getString("name");
                            // A missing or mistyped key throws JSONException and ends the loop;
                            // rows already posted for earlier entries stay in the layout.
                            trFile.size = row.getLong("size");
                            trFile.href = row.getString("href");
                            trFile.mime = row.getString("mime");
                            trFile.type = row.getString("type");
                            // trFile is a new local in each iteration, so each posted task shows
                            // its own file.
                            Transfer.activity.runOnUiThread(() -> showFileList(trFile));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // a malformed list or row is told, not left half shown
                        Transfer.errorSnackbar(e.getMessage());
                    }
                }
            } catch (IOException e) {
                String ExceptionName = e.getClass().getSimpleName();
                String ExceptionMess = e.getMessage();
                // As in deletion, an IOException without a message is dropped silently.
                if(ExceptionName == null || ExceptionMess == null) return;
                Transfer.errorSnackbar(ExceptionMess);
            }
        }).start();
    }

    /**
     * Decoding runs on its own thread while the placeholder icon set by showFileList stays
     * visible; a stream that can't be decoded gives a null bitmap, which then clears that icon.
     */
    private void setThumbnail(DownloadFile file, ImageView image) {
        new Thread(() -> {
            InputStream thumbnail = file.getThumbnail();
            Bitmap bitmap = BitmapFactory.decodeStream(thumbnail);
            try {
                if (thumbnail != null) thumbnail.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Transfer.activity.runOnUiThread(() -> image.setImageBitmap(bitmap));
        }).start();
    }

    /**
     * Builds one row and must run on the UI thread, since it adds views to main_layout.
     */
    private void showFileList(DownloadFile trFile) {
        LinearLayout main_layout = root.findViewById(R.id.main_layout);
        View file_info = inflater.inflate(R.layout.file_info, null);
        main_layout.addView(file_info);

        ImageView image = file_info.findViewById(R.id.file_image);
        TextView viewName = file_info.findViewById(R.id.file_name);
        TextView viewType = file_info.findViewById(R.id.file_type);
        TextView viewSize = file_info.findViewById(R.id.file_size);
        LinearLayout fileDesc = file_info.findViewById(R.id.file_desc);
        LinearLayout file_buttons = file_info.findViewById(R.id.file_buttons);

        // The description gets its own generated id so the context menu can find this layout again
        // from the item id.
        fileDesc.setId(View.generateViewId());
        registerForContextMenu(fileDesc);

        //TODO: ID_DOWNLOAD and ID_FILE_BUTTONS needs to be in enums or style
        file_buttons.setId(trFile.getId());
        file_buttons.setTag(R.id.ID_DOWNLOAD, trFile.getId()); //TODO: need to be centralized
        fileDesc.setTag(R.id.ID_DOWNLOAD, trFile.getId());
        file_buttons.setTag(R.id.ID_FILE_BUTTONS, "FOR VISIBILITY");
        // The download button is handed to the file now and again on every tap, after the
        // listeners are attached.
        trFile.setButton(file_buttons.findViewById(R.id.file_download));

        viewName.setText(trFile.name);
        viewType.setText(trFile.mime);
        viewSize.setText(Transfer.humanReadableByteCountBin(trFile.size));
        // Only image and video rows ask for a thumbnail; audio and other types keep their static
        // icon.
        switch (trFile.type) {
            case "file-image":
                image.setImageResource(R.drawable.ic_icon_image);
                setThumbnail(trFile, image);
                break;
            case "file-video":
                image.setImageResource(R.drawable.ic_icon_video);
                setThumbnail(trFile, image);
                break;
            case "file-audio":
                image.setImageResource(R.drawable.ic_icon_music);
                break;
            default:
                image.setImageResource(R.drawable.ic_icon_file);
                break;
        }

        //TODO: find a way to save button data so theyre not reseted after scrolling
        //TODO: maybe a cache system could do the trick
        fileDesc.setOnClickListener(view -> {
            Button Bview = file_buttons.findViewById(R.id.file_view);
            Button Bshare = file_buttons.findViewById(R.id.file_share);
            Button Bdownload = file_buttons.findViewById(R.id.file_download);

            Bdownload.setOnClickListener(ListenerDL);
            Bview.setOnClickListener(ListenerView);
            Bshare.setOnClickListener(ListenerShare);

            if (trFile.exist(getContext())) { //show view and share
                Bview.setVisibility(View.VISIBLE);
                Bshare.setVisibility(View.VISIBLE);
                Bdownload.setVisibility(View.GONE);
            } else { //show download
                Bdownload.setVisibility(View.VISIBLE);
                Bview.setVisibility(View.GONE);
                Bshare.setVisibility(View.GONE);
            }
            trFile.setButton(Bdownload);

            // Example: bar A is open and B is tapped; B is GONE, so all tagged bars including A
            // are hidden and then B is shown; tapping B again finds it VISIBLE and hides it. A bar
            // in INVISIBLE state matches neither branch.
            int state = file_buttons.getVisibility();
            //close all others
            if (state == View.GONE) {
                List<View> view_to_cache = getAllChildren(main_layout);
                for (View child : view_to_cache) {
                    if (child.getTag(R.id.ID_FILE_BUTTONS) != null) {
                        child.setVisibility(View.GONE);
                    }
                }
                file_buttons.setVisibility(View.VISIBLE);
            } else if (state == View.VISIBLE) {
                file_buttons.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns every descendant in depth-first order, each group before its children, without the
     * starting group itself; a view that is not a group returns a list holding only that view.
     * Example: main_layout holding a separator and one row gives the separator, the row, then the
     * row's children.
     */
    private List<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            return viewArrayList;
        }
        ArrayList<View> result = new ArrayList<>();
        //it's a viewgroup then
        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            result.add(child);
            if (child instanceof ViewGroup)
                result.addAll(getAllChildren(child));
        }
        return result;
    }
}
