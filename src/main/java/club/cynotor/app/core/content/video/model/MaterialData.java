/*
 * Builds the JSON for a material: its file id, a nested size object holding the aspect ratio, and
 * an array of each Subtitle's JSON.
 */
package club.cynotor.app.core.content.video.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaterialData {
	public String fileId;
	public MaterialSize size = new MaterialSize();
	public ArrayList<Subtitle> labels = new ArrayList<>();
	
	public static JSONObject toJson(MaterialData materialData) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("file_id", materialData.fileId);
			jsonObject.put("size", MaterialSize.toJson(materialData.size));
			
			JSONArray labelsArray = new JSONArray();
			for(Subtitle subtitle : materialData.labels) {
				labelsArray.put(Subtitle.toJson(subtitle));
			}
			
			jsonObject.put("lables", labelsArray);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	public static class MaterialSize {
		public double aspectRatio;
		public static JSONObject toJson(MaterialSize materialSize) {
			JSONObject jsonObject = new JSONObject();
			try {
				// A NaN or infinite aspectRatio makes put throw; the catch then returns an empty
				// object.
				jsonObject.put("aspect_ratio", materialSize.aspectRatio);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			return jsonObject;
		}
	}
}
