// Stand-in data for the Baidu geocoder and location SDKs: a small gazetteer of Kunshan-area towns and
// places and a few neighbours (Shanghai Hongqiao/Pudong, Suzhou city), with bd09ll-like coordinates.
// nearest() answers reverse geocoding (null farther than MAX_METRES from every place), find() answers
// geocoding by the place names (or aliases) a typed address contains.
package com.baidu.mapapi.search.geocode;

public class Gazetteer {

	/** A place farther than this from every row is not found. */
	private static final double MAX_METRES = 15000;

	public static class Place {
		public final String name;
		public final String alias;
		public final String district;
		public final String address;
		public final double latitude;
		public final double longitude;

		Place(String name, String alias, String district, String address, double latitude, double longitude) {
			this.name = name;
			this.alias = alias;
			this.district = district;
			this.address = address;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	// name, alias, district, address, latitude, longitude
	private static final Place[] PLACES = {
		new Place("昆山市政府", "昆山", "昆山市", "江苏省苏州市昆山市玉山镇前进西路", 31.385, 120.981),
		new Place("昆山南站", "昆山火车站", "昆山市", "江苏省苏州市昆山市玉山镇站前路", 31.375, 120.954),
		new Place("昆山开发区", null, "昆山市", "江苏省苏州市昆山市开发区前进东路", 31.360, 121.012),
		new Place("昆山高新区", null, "昆山市", "江苏省苏州市昆山市高新区玉山镇", 31.405, 120.940),
		new Place("周市", null, "昆山市", "江苏省苏州市昆山市周市镇", 31.446, 120.996),
		new Place("巴城", null, "昆山市", "江苏省苏州市昆山市巴城镇", 31.447, 120.881),
		new Place("陆家", null, "昆山市", "江苏省苏州市昆山市陆家镇", 31.316, 121.050),
		new Place("花桥", null, "昆山市", "江苏省苏州市昆山市花桥镇", 31.305, 121.115),
		new Place("张浦", null, "昆山市", "江苏省苏州市昆山市张浦镇", 31.282, 120.950),
		new Place("千灯", null, "昆山市", "江苏省苏州市昆山市千灯镇", 31.264, 120.992),
		new Place("淀山湖", null, "昆山市", "江苏省苏州市昆山市淀山湖镇", 31.172, 120.978),
		new Place("锦溪", null, "昆山市", "江苏省苏州市昆山市锦溪镇", 31.181, 120.905),
		new Place("周庄", null, "昆山市", "江苏省苏州市昆山市周庄镇", 31.116, 120.848),
		new Place("安亭", null, "嘉定区", "上海市嘉定区安亭镇", 31.298, 121.163),
		new Place("虹桥机场", "虹桥国际机场", "长宁区", "上海市长宁区虹桥国际机场", 31.198, 121.336),
		new Place("虹桥火车站", "虹桥站", "闵行区", "上海市闵行区申贵路虹桥火车站", 31.195, 121.320),
		new Place("浦东机场", "浦东国际机场", "浦东新区", "上海市浦东新区浦东国际机场", 31.151, 121.808),
		new Place("上海", null, "黄浦区", "上海市黄浦区人民大道", 31.230, 121.474),
		new Place("苏州", null, "姑苏区", "江苏省苏州市姑苏区观前街", 31.311, 120.625),
		new Place("苏州站", "苏州火车站", "姑苏区", "江苏省苏州市姑苏区苏站路", 31.330, 120.610),
		new Place("苏州工业园区", null, "苏州工业园区", "江苏省苏州市苏州工业园区金鸡湖大道", 31.317, 120.716),
	};

	/** The place nearest to the point, or null when all are farther than MAX_METRES. */
	public static Place nearest(double latitude, double longitude) {
		Place best = null;
		double bestMetres = MAX_METRES;
		for (Place p : PLACES) {
			double metres = distance(latitude, longitude, p.latitude, p.longitude);
			if (best == null ? metres <= bestMetres : metres < bestMetres) {
				best = p;
				bestMetres = metres;
			}
		}
		return best;
	}

	/**
	 * The place whose name or alias the text contains; when several do, the one whose match ends
	 * last in the text (the most specific part of an address), then the longer match. Null if none.
	 */
	public static Place find(String text) {
		if (text == null) {
			return null;
		}
		Place best = null;
		int bestEnd = -1;
		int bestLength = 0;
		for (Place p : PLACES) {
			for (String key : new String[] { p.name, p.alias }) {
				if (key == null) {
					continue;
				}
				int index = text.lastIndexOf(key);
				if (index < 0) {
					continue;
				}
				int end = index + key.length();
				if (end > bestEnd || (end == bestEnd && key.length() > bestLength)) {
					best = p;
					bestEnd = end;
					bestLength = key.length();
				}
			}
		}
		return best;
	}

	/** Great-circle distance in metres. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
