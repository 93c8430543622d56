/*
 * Writes a subtitle's position and lines into JSON shaped as pos, holding x and y, plus a lines
 * array of objects with id, name and type.
 */
package club.cynotor.app.core.content.video.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subtitle {
	public Position position = new Position();
	public ArrayList<SubtitleLine> lines = new ArrayList<>();
	
	/**
	 * A null lines list throws in the loop and is only logged, which leaves just pos in the
	 * result.
	 */
	public static JSONObject toJson(Subtitle subtitle) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("pos", Position.toJson(subtitle.position));
			
			// 添加台词
			JSONArray array = new JSONArray();
			for(SubtitleLine line : subtitle.lines) {
				array.put(SubtitleLine.toJson(line));
			}
			jsonObject.put("lines", array);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	public static class Position {
		public float x, y;
		public static JSONObject toJson(Position pos) {
			JSONObject jsonObject = new JSONObject();
			try {
				// A NaN or infinite coordinate makes put throw. The catch keeps whatever was
				// written before it, so pos may lack y or both keys.
				jsonObject.put("x", pos.x);
				jsonObject.put("y", pos.y);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
	}
	
	public static class SubtitleLine {
		public String id;
		public String name;
		public String type;
		
		public static JSONObject toJson(SubtitleLine line) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id", line.id);
				jsonObject.put("name", line.name);
				jsonObject.put("type", line.type);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
	}
}
