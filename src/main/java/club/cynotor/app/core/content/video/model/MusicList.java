/*
 * Holds music tracks parsed from a response whose item array has one object per track, plus folder
 * and track types. parseResponse, which also runs from the JSONObject constructor, turns each
 * array entry into a MusicTrack. The static toJson builds the same item shape, so its output can
 * be parsed back.
 */
package club.cynotor.app.core.content.video.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import club.cynotor.app.core.runtime.net.JsonResponseHandler;

public class MusicList extends JsonResponseHandler
{
  public ArrayList<MusicTrack> tracks = new ArrayList<>();
  
  public MusicList()
  {
  }
  
  public MusicList(JSONObject jsonObject)
  {
    // Field initializers run before this body, so tracks already exists when parseResponse fills
    // it.
    parseResponse(jsonObject);
  }
  
  public static JSONObject toJson(ArrayList<MusicTrack> trackList)
  {
    JSONObject jsonObject = new JSONObject();
    if (trackList != null) {
      try
      {
        // An empty list writes no item key at all and gives {}; parsing that back leaves tracks
        // untouched.
        if (!trackList.isEmpty()) {
          JSONArray jsonArray = new JSONArray();
          for (MusicTrack track : trackList) {
            jsonArray.put(MusicTrack.toJson(track));
          }
          jsonObject.put("item", jsonArray);
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
    return jsonObject;
  }
  
  @Override
  public void parseResponse(JSONObject jsonObject)
  {
    if (jsonObject != null)
    {
      JSONArray jsonArray = jsonObject.optJSONArray("item");
      // Only a non-empty array replaces the current tracks. A null response, or one with a missing
      // or empty array, keeps the list that was there before.
      if (jsonArray != null && jsonArray.length() > 0)
      {
        this.tracks.clear();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++)
        {
          // optJSONObject yields null for a non-object entry, and the MusicTrack constructor then
          // leaves every field at its default, so each element still adds one track.
          this.tracks.add(new MusicTrack(jsonArray.optJSONObject(i)));
        }
      }
    }
  }
  
  public static class MusicFolder
  {
    public ArrayList<MusicList.MusicTrack> tracks = new ArrayList<>();
    public String name;
    
    public MusicFolder() {}
    
    public MusicFolder(String name)
    {
      this.name = name;
    }
  }
  
  /**
   * Only id, local_id, title, author, file_url, path, time, size and isFromVideo go through JSON.
   * The UI flags (isPlaying, isDownloaded, isLocal, isExpanded, isLoading) and the rest are lost on a round trip.
   */
  public static class MusicTrack
  {
    public String author;
    public String fileUrl;
    public boolean isPlaying;
    public boolean isLocal;
    public boolean isDownloaded;
    public boolean isFromVideo;
    public int localId;
    public String path;
    public long size;
    public long time;
    public String title;
    public boolean isExpanded;
    public boolean isLoading;
    public int id;
    
    public MusicTrack() {}
    
    public MusicTrack(JSONObject jsonObject)
    {
      fromJson(jsonObject);
    }
    
    public static JSONObject toJson(MusicTrack track)
    {
      JSONObject jsonObject = new JSONObject();
      // A null track gives {}. VideoClip passes a null music item here and later reads the
      // resulting {} back as no track.
      if (track != null) {
        try
        {
          jsonObject.put("id", track.id);
          jsonObject.put("local_id", track.localId);
          jsonObject.put("title", track.title);
          jsonObject.put("author", track.author);
          jsonObject.put("file_url", track.fileUrl);
          jsonObject.put("path", track.path);
          jsonObject.put("time", track.time);
          jsonObject.put("size", track.size);
          jsonObject.put("isFromVideo", track.isFromVideo);
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }
      return jsonObject;
    }
    
    private void fromJson(JSONObject jsonObject)
    {
      // Missing keys fall back to 0, empty strings and false.
      if (jsonObject != null)
      {
        this.id = jsonObject.optInt("id");
        this.localId = jsonObject.optInt("local_id");
        this.title = jsonObject.optString("title");
        this.author = jsonObject.optString("author");
        this.fileUrl = jsonObject.optString("file_url");
        this.path = jsonObject.optString("path");
        this.time = jsonObject.optLong("time");
        this.size = jsonObject.optLong("size");
        this.isFromVideo = jsonObject.optBoolean("isFromVideo");
      }
    }
  }
}
