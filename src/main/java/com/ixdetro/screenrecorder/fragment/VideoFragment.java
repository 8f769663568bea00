/*
 * Lists the screen recordings: the .mp4 files in the directory RecorderService names become Video
 * entries with thumbnails on a background task. They are sorted in reverse of Video's natural
 * ordering and handed to a new adapter, and pulling down clears videosList and scans again. A
 * choose mode, toggled by a button in the host activity, slides one of two bars in over the
 * activity's bottom view. Its handlers mark entries in videosList, which are the same Video
 * objects the adapter holds, and pass the selected ones to the adapter's confirmDelete.
 */
package com.ixdetro.screenrecorder.fragment;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdetro.screenrecorder.MainActivity;
import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.adapter.VedioRecycleViewAdapter;
import com.ixdetro.screenrecorder.model.Video;
import com.ixdetro.screenrecorder.service.RecorderService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VideoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView videoRV;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Filled only in onPostExecute, in scan order rather than sorted order; its emptiness also
     * gates loadVedio and makes the choose button do nothing.
     */
    private ArrayList < Video > videosList = new ArrayList < > ();
    /**
     * Stays null until a scan finds at least one video, and is replaced by a fresh adapter on each
     * later non-empty scan; every handler below checks it for null.
     */
    private VedioRecycleViewAdapter adapter;
    private Button btn_choose_video;
    /**
     * True while choose mode is on; the choose button flips it, and both delete handlers set it
     * back to false.
     */
    private boolean ischoosing = false;
    private LinearLayout pop_layout_delete;
    private LinearLayout pop_layout_chooseall;
    private TextView text_click_chooseall;
    private TextView text_click_delete;
    private TextView text_click_cancel_chooseall;
    private TextView text_click_deleteall;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        pop_layout_delete = view.findViewById(R.id.pop_layout_delete);
        pop_layout_chooseall = view.findViewById(R.id.pop_layout_chooseall);
        videoRV = view.findViewById(R.id.videos_rv);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
        // loadVedio scans only when the list is empty, and this fragment's list can outlive its
        // view, so clearing it here makes every new view scan again.
        videosList.clear();
        loadVedio();
        Log.d("****vedioFragment", "onCreateView: ");
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) return;

        // These views belong to the activity's layout, not this fragment's, so they are looked up
        // through getActivity once the activity exists.
        btn_choose_video = getActivity().findViewById(R.id.btn_choose_video);
        btn_choose_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no videos there is nothing to choose, so the button neither enters nor
                // leaves choose mode.
                if (videosList.size() == 0) {
                    return;
                }
                // Leaving choose mode hides both bars and brings back the activity's bottom view
                // at once; entering shows the delete bar through startAnim, which hides the bottom
                // view after its delay.
                if (ischoosing) {
                    ischoosing = false;
                    btn_choose_video.setText("选择");
                    pop_layout_delete.setVisibility(View.INVISIBLE);
                    pop_layout_chooseall.setVisibility(View.INVISIBLE);
                    MainActivity.bottom.setVisibility(View.VISIBLE);
                    if (adapter == null) return;
                    adapter.setMultiSelect(false);
                    adapter.notifyDataSetChanged();
                } else {
                    ischoosing = true;
                    btn_choose_video.setText("取消");
                    startAnim(pop_layout_delete);
                    if (adapter == null) return;
                    adapter.setMultiSelect(true);
                    adapter.notifyDataSetChanged();
                }

            }
        });


        text_click_chooseall = getActivity().findViewById(R.id.text_click_chooseall);
        text_click_chooseall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the delete bar for the select-all bar; because addSections copies
                // references, setting flags here also marks the adapter's items before the redraw.
                pop_layout_delete.setVisibility(View.INVISIBLE);
                startAnim(pop_layout_chooseall);
                for (Video video : videosList) {
                    video.setSelected(true);
                }
                if (adapter == null) return;
                adapter.notifyDataSetChanged();

            }
        });


        text_click_delete = getActivity().findViewById(R.id.text_click_delete);
        text_click_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //删除所选的视频
                ArrayList < Video > newlist = new ArrayList < > ();
                for (Video video : videosList) {
                    if (video.isSelected()) {
                        newlist.add(video);
                    }
                }
                if (!newlist.isEmpty() && adapter != null) {
                    adapter.confirmDelete(newlist);
                }

                //update
                ischoosing = false;
                btn_choose_video.setText("选择");
                pop_layout_delete.setVisibility(View.INVISIBLE);
                pop_layout_chooseall.setVisibility(View.INVISIBLE);
                MainActivity.bottom.setVisibility(View.VISIBLE);
                if (adapter == null) return;
                adapter.setMultiSelect(false);
                adapter.notifyDataSetChanged();

            }
        });


        text_click_cancel_chooseall = getActivity().findViewById(R.id.text_click_cancel_chooseall);
        text_click_cancel_chooseall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverses select-all: the select-all bar is hidden, the delete bar slides back in
                // and every flag is cleared.
                pop_layout_chooseall.setVisibility(View.INVISIBLE);
                startAnim(pop_layout_delete);
                for (Video video : videosList) {
                    video.setSelected(false);
                }
                if (adapter == null) return;
                adapter.notifyDataSetChanged();

            }
        });


        text_click_deleteall = getActivity().findViewById(R.id.text_click_deleteall);
        text_click_deleteall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //删除所选的视频

                ArrayList < Video > newlist = new ArrayList < > ();
                for (Video video : videosList) {
                    if (video.isSelected()) {
                        newlist.add(video);
                    }
                }
                if (!newlist.isEmpty() && adapter != null) {
                    adapter.confirmDelete(newlist);
                }

                //update
                ischoosing = false;
                btn_choose_video.setText("选择");
                pop_layout_delete.setVisibility(View.INVISIBLE);
                pop_layout_chooseall.setVisibility(View.INVISIBLE);
                MainActivity.bottom.setVisibility(View.VISIBLE);
                if (adapter == null) return;
                adapter.setMultiSelect(false);
                adapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("****vedioFragment", "onResume: ");
        // Paired with onPageEnd under the same page name in onPause, so the analytics library can
        // time each visit to this page.
        MobclickAgent.onPageStart("videoItem");

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("videoItem");
    }

    private void setRecyclerView(ArrayList < Video > aVideosList) {
        //Set recycler view
        videoRV.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        videoRV.setLayoutManager(llm);
        adapter = new VedioRecycleViewAdapter(getActivity(), aVideosList, this);
        videoRV.setAdapter(adapter);


    }

    @Override
    public void onRefresh() {
        // Clearing first is what lets loadVedio scan, since it does nothing while the list holds
        // entries.
        videosList.clear();
        loadVedio();
        Log.d("vedioFragment", "Refreshing");
    }

    // Only ".mp4" files count as videos
    private static boolean isVideoFile(String path) {
        // Compares the last four characters ignoring case, so "clip.MP4" matches while
        // "clip.mp4.tmp" does not.
        String extension = path.substring(path.length() - 4);
        return extension.equalsIgnoreCase(".mp4");
    }

    private File[] getVideos(File[] files) {
        List < File > videoFiles = new ArrayList < > ();
        // Directories are skipped even when their names end in ".mp4".
        for (File file: files) {
            if (!file.isDirectory()) {
                if (isVideoFile(file.getPath())) {
                    videoFiles.add(file);
                }
            }
        }

        return videoFiles.toArray(new File[videoFiles.size()]);
    }

    private void loadVedio() {
        if (videosList.isEmpty()) {
            // Null when external storage is not mounted or the folder cannot be made.
            String saveDirectory = RecorderService.setSaveDirectory();
            // Null as well when the folder cannot be listed, e.g. without the storage permission.
            File[] files = saveDirectory == null ? null : new File(saveDirectory).listFiles();
            ArrayList < File > listFile = new ArrayList < > ();
            // A missing or unreadable save directory still runs the task with no files, which
            // hides the list.
            if (files != null)
                listFile.addAll(Arrays.asList(getVideos(files)));
            // The filtered array is the task's only parameter; with zero files the task still runs
            // and hides the list.
            new GetVideosAsync().execute(listFile.toArray(new File[listFile.size()]));
        }
    }

    /**
     * Builds Video entries off the UI thread into a list of its own. The fragment's videosList,
     * which the UI thread reads and clears, takes them in onPostExecute.
     */
    class GetVideosAsync extends AsyncTask < File[], Integer, ArrayList < Video >> {

        ContentResolver resolver;
        File[] files;

        GetVideosAsync() {
            // Needs the fragment to be attached, since getActivity is dereferenced at once;
            // loadVedio builds the task from onCreateView and onRefresh.
            resolver = getActivity().getApplicationContext().getContentResolver();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the refresh spinner for manual and automatic loads alike; onPostExecute turns
            // it off in both branches.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(ArrayList < Video > aVideoList) {
            // The scan's videos become the fragment's list here, on the UI thread.
            videosList.clear();
            videosList.addAll(aVideoList);
            // An empty scan hides the list but keeps the previous adapter, so the view is only
            // hidden, not cleared.
            if (aVideoList.isEmpty()) {
                videoRV.setVisibility(View.GONE);
            } else {
                // Sorts in place, in the reverse of Video's natural ordering.
                Collections.sort(aVideoList, Collections.reverseOrder());
                setRecyclerView(addSections(aVideoList));
                videoRV.setVisibility(View.VISIBLE);
            }

            swipeRefreshLayout.setRefreshing(false);


        }

        /**
         * Returns a new list with the same Video objects in the same order, e.g. 3 entries in, 3
         * out.
         */
        private ArrayList < Video > addSections(ArrayList < Video > aVideoList) {
            ArrayList < Video > newVideoList = new ArrayList < > ();
            Log.d("vedioFragment", "Original Length: " + aVideoList.size());
            for (int i = 0; i < aVideoList.size(); i++) {
                newVideoList.add(aVideoList.get(i));
            }
            Log.d("vedioFragment", "Length " +
                "with sections: " + newVideoList.size());
            return newVideoList;
        }

        @Override
        protected void onProgressUpdate(Integer...
                values) {
            super.onProgressUpdate(values);
            // values[0] is the index in files of the entry just turned into a Video, not a running
            // count.
            Log.d("vedioFragment", "Progress is :" + values[0]);
        }

        @Override
        protected ArrayList < Video > doInBackground(File[]...
                fileArraysList) {
            // execute passes one array, so only the first element of the varargs is read.
            files = fileArraysList[0];
            ArrayList < Video > found = new ArrayList < > ();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (!file.isDirectory()) {
                    if (isVideoFile(file.getPath())) {
                        // Each Video gets its name, file, a thumbnail and the file's last-modified
                        // time; the thumbnail is produced here, off the UI thread, for every file.
                        found.add(new Video(file.getName(), file, getBitmap(file), new Date(file.lastModified())));
                        publishProgress(i);
                    }
                }
            }
            return found;
        }

        Bitmap getBitmap(File file) {
            // MICRO_KIND asks for the smallest thumbnail size; ThumbnailUtils returns null when it
            // cannot read a frame.
            return ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
        }
    }

    private void startAnim(final LinearLayout ctrlView) {
        // Slides the bar up from one of its own heights below its place (fromY 1.0 relative to
        // self) to its place (0.0), with no sideways move.
        TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        ctrlAnimation.setDuration(400);

        // The bar appears and the activity's bottom view is hidden 200 ms after the call, then the
        // slide runs for 400 ms.
        ctrlView.postDelayed(new Runnable() {

            @Override
            public void run() {
                ctrlView.setVisibility(View.VISIBLE);
                ctrlView.startAnimation(ctrlAnimation);
                MainActivity.bottom.setVisibility(View.GONE);
            }
        }, 200);

    }

}
