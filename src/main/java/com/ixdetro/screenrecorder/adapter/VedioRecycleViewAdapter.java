/*
 * Shows the recorded videos as cards in a RecyclerView, each with its file name, thumbnail, size,
 * duration, date, time and the quality label saved under "setting". A long press starts
 * multi-select mode; taps on cards then choose or unchoose videos, with a running count that ends
 * the mode when it reaches zero. The rename and clip buttons open custom dialogs, while share and
 * thumbnail taps pass the video file to other apps as a FileProvider URI. The list given to the
 * constructor is kept, not copied, so renames, deletions and selection flags act on the caller's
 * list; bulk deletion starts at the public confirmDelete and ends by asking the fragment to
 * reload.
 */
package com.ixdetro.screenrecorder.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.fragment.VideoFragment;
import com.ixdetro.screenrecorder.model.Video;
import com.ixdetro.screenrecorder.service.RecorderService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class VedioRecycleViewAdapter extends RecyclerView.Adapter<VedioRecycleViewAdapter.ItemViewHolder> {
    /**
     * Loaded in onCreateViewHolder, which RecyclerView always runs before the onBindViewHolder
     * call that reads it.
     */
    private SharedPreferences preferences;
    /**
     * While true, every row shows its choose icon and card taps toggle selection.
     */
    private boolean isMultiSelect = false;
    private ArrayList<Video> videos;
    /**
     * How many videos are chosen in multi-select mode; setMultiSelect(true) resets it to zero, and
     * each card tap or long press moves it by one.
     */
    private int count = 0;
    private Context context;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it; each rename tap builds
     * a new one.
     */
    private Dialog renameDialog;
    private Dialog clipDialog;
    private String newName;
    /**
     * Used only after a bulk delete, to make the fragment reload its videos.
     */
    private VideoFragment videosListFragment;

    public VedioRecycleViewAdapter(Context context, ArrayList<Video> videos, VideoFragment videosListFragment) {
        this.videos = videos;
        this.context = context;
        this.videosListFragment = videosListFragment;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_videoitem, viewGroup, false);
        // Fetched on every inflate, but always the same "setting" file, so repeated calls do no
        // harm.
        preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int i) {
        final Video video = videos.get(i);
        Log.d("VedioRecycleViewAdapter", video.getLastModified().toString());
        holder.text_video_filename.setText(video.getFileName());
        holder.img_video_click_rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position is read at tap time rather than using i, which was captured
                // at bind time and can be stale after items are removed.
                dialogShowRename(holder.getAdapterPosition());
            }
        });
        // A recycled holder could still show another video's picture, so a missing thumbnail
        // clears the image with resource 0.
        if (videos.get(i).getThumbnail() != null) {
            holder.img_video_thumbnail.setImageBitmap(video.getThumbnail());
        } else {
            holder.img_video_thumbnail.setImageResource(0);
            Log.d("VedioRecycleViewAdapter", "thumbnail error");
        }
        holder.text_video_space.setText(video.getFileSize());
        holder.text_video_duration.setText(video.getVedioDuration());
        // Every row shows the same quality label from settings rather than anything stored per
        // video, with a fixed default when none is saved.
        holder.text_video_quality.setText(preferences.getString("quality", "高清"));
        holder.text_video_date.setText(new SimpleDateFormat("yyyy.MM.dd").format(video.getLastModified()));
        holder.text_video_time.setText(new SimpleDateFormat("HH:mm:ss").format(video.getLastModified()));
        if (isMultiSelect) {
            holder.img_click_video_choose.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows keep their layout when
            // the mode toggles.
            holder.img_click_video_choose.setVisibility(View.INVISIBLE);
        }

        // The icon is set even when hidden, so a row already shows the right state the moment
        // multi-select turns on.
        if (video.isSelected()) {
            holder.img_click_video_choose.setImageResource(R.mipmap.btn_chk_pressed);
        } else {
            holder.img_click_video_choose.setImageResource(R.mipmap.icon_chk_nor);
        }

        holder.img_video_click_cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogShowClip();
            }
        });
        holder.img_video_click_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideo(holder.getAdapterPosition());
            }
        });
        holder.card_videoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside multi-select a card tap does nothing. Example: one chosen video, tap it
                // again, count goes from 1 to 0 and the mode ends; the rebind requested just
                // before runs after this handler, so it already sees the mode off and hides the
                // icons.
                if (isMultiSelect) {
                    if (video.isSelected()) {
                        count--;
                    } else {
                        count++;
                    }
                    video.setSelected(!video.isSelected());
                    notifyDataSetChanged();
                    if (count == 0) {
                        setMultiSelect(false);
                    }
                }

            }
        });

        holder.card_videoItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the first long press starts the mode; setMultiSelect(true) zeroes count, so
                // this press leaves it at 1.
                if (!isMultiSelect) {
                    setMultiSelect(true);
                    video.setSelected(true);
                    count++;
                    notifyDataSetChanged();
                }
                // Consumed, so lifting the finger does not also click the card, which would
                // unchoose the video again.
                return true;
            }
        });
        holder.img_click_video_choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses or unchooses the video as a tap on its card does.
                holder.card_videoItem.performClick();

            }
        });
        holder.img_video_thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File videoToOpen = video.getFile();
                Log.d("Videos List", "video position clicked: " + holder.getAdapterPosition());
                // The authority is the package name plus ".provider", so a provider with that
                // authority must be declared for this call to succeed; the read grant lets the
                // viewing app open the content URI.
                Uri videoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", videoToOpen);
                Log.d("VedioRecycleViewAdapter", videoURI.toString());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setDataAndType(videoURI, context.getContentResolver().getType(videoURI));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }


    /**
     * Looks up each view once per inflated row so binding does not repeat findViewById.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView img_video_thumbnail;
        private TextView text_video_quality;
        private TextView text_video_duration;
        private TextView text_video_space;
        private TextView text_video_filename;
        private TextView text_video_date;
        private TextView text_video_time;
        private ImageView img_video_click_rename;
        private ImageView img_video_click_cut;
        private ImageView img_video_click_share;
        private ImageView img_click_video_choose;
        private CardView card_videoItem;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            img_video_thumbnail = itemView.findViewById(R.id.img_video_thumbnail);
            img_video_thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            text_video_quality = itemView.findViewById(R.id.text_video_quality);
            text_video_duration = itemView.findViewById(R.id.text_video_duration);
            text_video_space = itemView.findViewById(R.id.text_video_space);
            text_video_filename = itemView.findViewById(R.id.text_video_filename);
            text_video_date = itemView.findViewById(R.id.text_video_date);
            text_video_time = itemView.findViewById(R.id.text_video_time);
            img_video_click_rename = itemView.findViewById(R.id.img_video_click_rename);
            img_video_click_cut = itemView.findViewById(R.id.img_video_click_cut);
            img_video_click_share = itemView.findViewById(R.id.img_video_click_share);
            img_click_video_choose = itemView.findViewById(R.id.img_click_video_choose);
            card_videoItem = itemView.findViewById(R.id.card_videoItem);
        }
    }

    /**
     * 重命名的弹出层
     *
     * @param position
     */
    private void dialogShowRename(int position) {
        // Shows a borderless, wrap-sized dialog with a text field; if the dialog has no window it
        // returns before showing anything.
        renameDialog = new Dialog(context);
        renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_rename, null, false);
        renameDialog.setContentView(view);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = renameDialog.getWindow();
        if (window == null) {
            return;
        }
        //设置背景颜色透明
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //要显示的内容画全，要在设置lp属性之前show
        renameDialog.show();
        window.setAttributes(lp);
        //点击外边其他区域不消失
        renameDialog.setCancelable(false);
        final EditText edit_rename = view.findViewById(R.id.edit_rename);//输入框
        TextView text_click_rename_cancel = view.findViewById(R.id.text_click_rename_cancel);
        TextView text_click_rename_sure = view.findViewById(R.id.text_click_rename_sure);
        //取消按钮
        text_click_rename_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameDialog.dismiss();
            }
        });
        //确定按钮
        text_click_rename_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts true so an empty entry just closes the dialog with the success toast and
                // renames nothing.
                boolean saved = true;
                if (!edit_rename.getText().toString().equals("")) {
                    newName = String.valueOf(edit_rename.getText());
                    // Names in the list lack the extension, so ".mp4" is added to both sides; e.g.
                    // name "a" and entry "b" rename "a.mp4" to "b.mp4". The directory string is
                    // joined without a separator, so it must already end in one.
                    saved = renameFile(RecorderService.setSaveDirectory(), videos.get(position).getFileName() + ".mp4", newName + ".mp4");
                }
                renameDialog.dismiss();
                Toast.makeText(context, saved ? "保存成功，下拉可以刷新哟~" : "重命名失败", Toast.LENGTH_SHORT).show();
                // The list still holds the old name, so this rebind does not show the new one; the
                // success toast tells the user to pull down to refresh.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 剪切功能弹出层
     */
    private void dialogShowClip() {
        // Built like the rename dialog; its only actions are closing it or opening a fixed web
        // page through ACTION_VIEW.
        clipDialog = new Dialog(context);
        clipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_clip, null, false);
        clipDialog.setContentView(view);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = clipDialog.getWindow();
        if (window == null) {
            return;
        }
        //设置背景颜色透明
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //要显示的内容画全，要在设置lp属性之前show
        clipDialog.show();
        window.setAttributes(lp);
        //点击外边其他区域不消失
        clipDialog.setCancelable(false);
        //剪切弹出层上的组件初始化
        ImageView img_click_clip_cancel = view.findViewById(R.id.img_click_clip_cancel);//X的按钮
        TextView text_click_clip_download = view.findViewById(R.id.text_click_clip_download);//下载按钮
        img_click_clip_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clipDialog.dismiss();
            }
        });
        text_click_clip_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.nova.shortvideo");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                clipDialog.dismiss();
            }
        });
    }

    /**
     * Changes only the flag and, when turning on, the count; it neither clears Video selection
     * flags nor redraws, so callers must notify the adapter themselves.
     */
    public void setMultiSelect(boolean multiSelect) {
        if (multiSelect) {
            isMultiSelect = true;
            count = 0;
        } else {
            isMultiSelect = false;
        }
    }

    /* Share Video */
    private void shareVideo(int position) {
        // Sends one file through ACTION_SEND wrapped in a chooser, with read permission on the
        // content URI so the receiving app can open it.
        Uri videoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", videos.get(position).getFile());
        Intent videoShareIntent = new Intent()
                .setAction(Intent.ACTION_SEND)
                .setType("video/*")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_STREAM, videoURI);
        context.startActivity(Intent.createChooser(videoShareIntent, "分享文件"));
    }


    /* Share Multiple Videos */
    private void shareVideos(ArrayList<Integer> selected) {
        // Each entry is a position in the current list and must be in range, or get throws.
        ArrayList<Uri> videosToShare = new ArrayList<>();
        for (int i : selected) {
            videosToShare.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", videos.get(i).getFile()));
        }
        Intent sendMultipleIntent = new Intent().setAction(Intent.ACTION_SEND_MULTIPLE)
                .setType("video/*")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, videosToShare);
        context.startActivity(Intent.createChooser(sendMultipleIntent, "分享文件"));
    }


    /* Delete Video */
    private void deleteVideo(int position) {
        // The file is rebuilt from its path and deleted; on failure nothing changes and no message
        // is shown.
        Log.d("Videos List", "delete position clicked: " + position);
        File fileToDelete = new File(videos.get(position).getFile().getPath());
        if (fileToDelete.delete()) {
            Toast.makeText(context, "File deleted successfully", Toast.LENGTH_SHORT).show();
            videos.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one shift up, so they are rebound to keep their bound
            // positions right.
            notifyItemRangeChanged(position, videos.size());
        }
    }

    /* Delete Selected Videos */
    private void deleteVideos(ArrayList<Video> selected) {

        // Each video must still be in the list, as its index is looked up by indexOf; removal is
        // announced at that index before the item is taken out. Videos whose file cannot be
        // deleted stay listed.
        for (Video video : selected) {
            if (video.getFile().delete()) {
                notifyItemRemoved(videos.indexOf(video));
                videos.remove(videos.indexOf(video));
            }
        }

        notifyDataSetChanged();
        // The fragment's own list, which the choose buttons read, is read afresh from disk.
        videosListFragment.onRefresh();
    }

    /* Confirm Delete Dialog */
    private void confirmDelete(final int position) {
        // The position is fixed when the dialog opens and is only used if the user confirms.
        new AlertDialog.Builder(context)
                .setTitle("删除视频")
                .setMessage("是否删除视频？")
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVideo(position);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                }).show();
    }

    /* Confirm Delete Dialog */
    public void confirmDelete(final ArrayList<Video> deleteVideos) {
        // Entry point for bulk deletion; nothing is deleted unless the user confirms, and the
        // dialog cannot be dismissed by tapping outside.
        new AlertDialog.Builder(context)
                .setTitle("删除视频")
                .setMessage("是否删除视频？")
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVideos(deleteVideos);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                }).show();
    }

    /**
     * Returns false when the file is missing, the new name is taken or the rename fails.
     */
    private boolean renameFile(String oldPath, String oldName, String newName) {
        // Equal names count as success without touching the disk; e.g. "a.mp4" to "a.mp4" returns
        // true.
        boolean renamed = true;
        if (!oldName.equals(newName)) {//新的文件名和以前文件名不同时,才有必要进行重命名
            File oldFile = new File(oldPath + oldName);
            File newFile = new File(oldPath + newName);
            if (!oldFile.exists()) {
                Log.e("VideoAdapter", "renameFile: 文件不存在");
                return false;
            }
            if (newFile.exists())//若在该目录下已经有一个文件和新文件名相同，则不允许重命名
            {
                System.out.println(newName + "已经存在！");
                renamed = false;
            } else {
                renamed = oldFile.renameTo(newFile);
            }
        } else {
            System.out.println("新文件名和旧文件名相同...");
        }
        // Runs on every path except a missing source file, which returns before reaching it.
        notifyDataSetChanged();
        return renamed;
    }
}
