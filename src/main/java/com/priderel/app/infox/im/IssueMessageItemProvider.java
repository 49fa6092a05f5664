/*
 * Renders IssueMessage content as a centered chat list item. newView inflates the item layout once
 * and caches its child views in a ViewHolder stored as the view's tag. bindView fills that holder
 * for each message: it hides every part whose value is empty, wires up a voice button and fills a
 * horizontal image strip. All voice clicks across items share the one MediaPlayer held by the
 * provider.
 */
package com.priderel.app.infox.im;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ImageListviewAdapter;
import com.priderel.app.infox.myview.HorizontialListView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.util.AndroidEmoji;
import io.rong.imkit.widget.provider.IContainerItemProvider;

/**
 * Binds this provider to IssueMessage content, drawn without a portrait and centered horizontally.
 */
@ProviderTag(
        messageContent = IssueMessage.class,
        showPortrait = false,
        centerInHorizontal = true
)
public class IssueMessageItemProvider extends IContainerItemProvider.MessageProvider<IssueMessage> {
    /**
     * Child views looked up once in newView and reused by every later bindView on the same view.
     */
    static class ViewHolder {
        TextView tv_text;
        TextView tv_area;
        TextView tv_crop;
        TextView tv_weather;
        TextView tv_manure;
        TextView tv_gold;
        ImageView iv_voice;
        HorizontialListView hlv_images;
        LinearLayout message_layout;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.infox_item_issue_message, null);

        ViewHolder holder = new ViewHolder();

        holder.tv_text = (TextView) view.findViewById(R.id.tv_text);
        holder.tv_area = (TextView) view.findViewById(R.id.tv_area);
        holder.tv_crop = (TextView) view.findViewById(R.id.tv_crop);
        holder.tv_weather = (TextView) view.findViewById(R.id.tv_weather);
        holder.tv_manure = (TextView) view.findViewById(R.id.tv_manure);
        holder.tv_gold = (TextView) view.findViewById(R.id.tv_gold);
        holder.iv_voice = (ImageView) view.findViewById(R.id.iv_voice);
        holder.hlv_images = (HorizontialListView) view.findViewById(R.id.hlv_images);
        holder.message_layout = (LinearLayout) view.findViewById(R.id.message_layout);

        // bindView casts this tag back to a ViewHolder, so it only works on views made here.
        view.setTag(holder);

        return view;
    }

    /**
     * One player per provider instance, shared by all bound items. Starting a clip stops the
     * current one if it is playing and releases it.
     */
    MediaPlayer mp;

    @Override
    public void bindView(View v, int position, IssueMessage im, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();

        holder.message_layout.setBackgroundResource(R.drawable.infox_question_green);

        // Each part sets its visibility both ways, because a recycled view still shows whatever
        // the previous message left visible or hidden.
        if (TextUtils.isEmpty(im.getText())) {
            holder.tv_text.setVisibility(View.GONE);
        }
        else {
            holder.tv_text.setVisibility(View.VISIBLE);
            holder.tv_text.setText(im.getText());
            AndroidEmoji.ensure(new SpannableString(holder.tv_text.getText()));
        }

        if (TextUtils.isEmpty(im.getArea())) {
            holder.tv_area.setVisibility(View.GONE);
        }
        else {
            holder.tv_area.setVisibility(View.VISIBLE);
            holder.tv_area.setText("地区：" + im.getArea());
        }

        if (TextUtils.isEmpty(im.getCrop())) {
            holder.tv_crop.setVisibility(View.GONE);
        }
        else {
            holder.tv_crop.setVisibility(View.VISIBLE);
            holder.tv_crop.setText("作物：" + im.getCrop());
        }

        if (TextUtils.isEmpty(im.getWeather())) {
            holder.tv_weather.setVisibility(View.GONE);
        }
        else {
            holder.tv_weather.setVisibility(View.VISIBLE);
            holder.tv_weather.setText("天气：" + im.getWeather());
        }

        if (TextUtils.isEmpty(im.getManure())) {
            holder.tv_manure.setVisibility(View.GONE);
        }
        else {
            holder.tv_manure.setVisibility(View.VISIBLE);
            holder.tv_manure.setText("药、肥：" + im.getManure());
        }

        if (TextUtils.isEmpty(im.getGold())) {
            holder.tv_gold.setVisibility(View.GONE);
        }
        else {
            holder.tv_gold.setVisibility(View.VISIBLE);
            // Each label line joins a fixed prefix with the value; the gold value also gets a
            // fixed suffix, so "5" shows as prefix, 5, suffix.
            holder.tv_gold.setText("悬赏：" + im.getGold() + " 个金币");
        }

        // With no voice URI the button is hidden; a listener from an earlier bind stays attached
        // but cannot be clicked while the view is gone.
        if (TextUtils.isEmpty(im.getVoiceUri())) {
            holder.iv_voice.setVisibility(View.GONE);
        }
        else {
            holder.iv_voice.setVisibility(View.VISIBLE);
            // The URI is kept on the view and read back at click time, so the click plays the URI
            // bound most recently to this view.
            holder.iv_voice.setTag(R.id.tag_1, im.getVoiceUri());
            holder.iv_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Stops and frees the player from any earlier click, even one started from
                        // another item, so only one clip plays at a time.
                        if (mp != null) {
                            if (mp.isPlaying()) {
                                mp.stop();
                            }
                            mp.release();
                            mp = null;
                        }

                        mp = new MediaPlayer();
                        mp.setDataSource((String) v.getTag(R.id.tag_1));
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // Preparation runs in the background, and playback starts from the
                        // prepared callback, not on the click thread.
                        mp.prepareAsync();
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (im.getImageUrls() == null || im.getImageUrls().length == 0) {
            holder.hlv_images.setVisibility(View.GONE);
        }
        else {
            holder.hlv_images.setVisibility(View.VISIBLE);
            // A new adapter is built from the message's URL array on every bind.
            holder.hlv_images.setAdapter(new ImageListviewAdapter(v.getContext(), im.getImageUrls()));
        }
    }

    @Override
    public Spannable getContentSummary(IssueMessage data) {
        // The summary is the text field alone, or an empty string when the text is null; the other
        // fields are left out.
        return new SpannableString(data.getText() == null ? "" : data.getText());
    }

    /**
     * Taps and long presses on the item do nothing.
     */
    @Override
    public void onItemClick(View view, int position, IssueMessage content, UIMessage message) {

    }

    @Override
    public void onItemLongClick(View view, int position, IssueMessage content, UIMessage message) {

    }
}
