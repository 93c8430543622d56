/*
 * Models a group of labels anchored at one point given by percentX and percentY. Each Label holds
 * a name, link, type, integer direction and site id. Both classes read from a JSONObject in a
 * constructor and write back through a static toJson with the same keys, and LabelList nests each
 * Label's JSON inside its labels array.
 */
package club.cynotor.app.core.content.overlay;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LabelList {
	public static class Label {
		private String name;
		private String link;
		private String type;
		private int direction;
		private String siteId;
		
		public Label() {
		}
		
		/**
		 * A null object leaves every field null or 0 instead of failing.
		 */
		public Label(JSONObject jsonObject) {
			if(jsonObject != null) {
				name = jsonObject.optString("name");
				link = jsonObject.optString("link");
				type = jsonObject.optString("type");
				direction = jsonObject.optInt("direction");
				siteId = jsonObject.optString("site_id");
			}
		}
		
	    public static JSONObject toJson(Label label)
	    {
	      JSONObject jsonObject = new JSONObject();
	      try
	      {
	        jsonObject.put("name", label.getName());
	        jsonObject.put("link", label.getLink());
	        jsonObject.put("type", label.getType());
	        jsonObject.put("direction", label.getDirection());
	        jsonObject.put("site_id", label.getSiteId());
	        return jsonObject;
	      }
	      catch (Throwable e)
	      {
	        e.printStackTrace();
	      }
	      return jsonObject;
	    }
		
		public String getName() {
			return name;
		}
		public void setDirection(int direction) {
			this.direction = direction;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getLink() {
			return link;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getType() {
			return type;
		}
		public void setSiteId(String siteId) {
			this.siteId = siteId;
		}

		public int getDirection() {
			return direction;
		}
		public String getSiteId() {
			return siteId;
		}
	}

	private ArrayList<Label> labels = new ArrayList<>();
	private float percentX;
	private float percentY;
	
	public LabelList() {
		
	}
	
	public LabelList(JSONObject jsonObject) {
		if(jsonObject != null) {
			// A missing percentX or percentY becomes NaN through optDouble. toJson's put then
			// throws on it, and the catch returns the object without that key or any later ones.
			percentX = (float) jsonObject.optDouble("percentX");
			percentY = (float) jsonObject.optDouble("percentY");
			
			JSONArray jsonArray = jsonObject.optJSONArray("labels");
			if(jsonArray != null && jsonArray.length() > 0) {
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					// optJSONObject gives null for an entry that is not an object, and that still
					// yields an empty Label, so labels gets exactly one entry per array element.
					JSONObject labelJsonObject = jsonArray.optJSONObject(i);
					Label label = new Label(labelJsonObject);
					labels.add(label);
				}
			}
		}
	}
	
	public ArrayList<Label> getLabels() {
		return labels;
	}
	
	public void setPercentX(float percentX) {
		this.percentX = percentX;
	}
	/**
	 * Stores the caller's list reference, so later changes to that list show through getLabels.
	 */
	public void setLabels(ArrayList<Label> labels) {
		this.labels = labels;
	}
	public float getPercentX() {
		return percentX;
	}
	public void setPercentY(float percentY) {
		this.percentY = percentY;
	}
	public float getPercentY() {
		return percentY;
	}
	
	public static JSONObject toJson(LabelList labelList) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("percentX", labelList.getPercentX());
			jsonObject.put("percentY", labelList.getPercentY());
			
			ArrayList<Label> labels = labelList.getLabels();
			JSONArray labelsJsonArray = new JSONArray();
			for(int i = 0, len = labels.size(); i < len; i++) {
				Label label = labels.get(i);
		        labelsJsonArray.put(Label.toJson(label));
			}
			
			jsonObject.put("labels", labelsJsonArray);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
}
