/*
 * Groups video clips under one directory, with a cover clip, and treats two folders as equal when
 * their path and name match ignoring case.
 */
package club.cynotor.app.content_creator.video.edit;

import club.cynotor.app.core.content.model.VideoClip;

import java.util.ArrayList;

/**
 * Description: 视频文件，视频文件夹
 */

public class VideoFolder {


    /**
     * 文件内的视频
     */
    public ArrayList<VideoClip> videos;

    /**
     * 文件路径，唯一
     */
    public String path;

    /**
     * 文件名
     */
    public String name;

    /**
     * 封面
     */
    public VideoClip cover;

    /**
     * VideoListLoader's contains and indexOf rely on this; an object of another class falls back
     * to the default equals after the cast fails.
     */
    @Override
    public boolean equals(Object o) {
        try {
            VideoFolder clip = (VideoFolder) o;
            return this.path.equalsIgnoreCase(clip.path) && this.name.equalsIgnoreCase(clip.name);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
