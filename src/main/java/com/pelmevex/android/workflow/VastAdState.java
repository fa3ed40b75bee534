/*
 * Carries one VAST ad through loading. It holds the developer code and the %SITE% macro set at
 * construction, the ad call query, the tracking URLs, and the HTML, media and file values filled
 * in as the ad loads. Lists and maps are handed out live, grow only through the add methods, and
 * keep duplicates. The node classes are immutable and are built only inside this package.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;
import com.pelmevex.android.service.manifest.VastAdSource;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A VAST ad of a zone as VastWorkflow loads it: the ad call, the pixels gathered from its
 * wrappers, the media and the page it is shown in.
 */
public class VastAdState extends AdState {

	/**
	 * One impression URL, as given to addImpression.
	 */
	public static class ImpressionNode {
		private final String url;

		ImpressionNode(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * One tracking URL with its event type, both kept as given.
	 */
	public static class TrackingEventNode {
		private final String eventType;
		private final String eventUrl;

		TrackingEventNode(String eventType, String eventUrl) {
			this.eventType = eventType;
			this.eventUrl = eventUrl;
		}

		public String getEventType() {
			return eventType;
		}

		public String getEventUrl() {
			return eventUrl;
		}
	}

	/**
	 * One click tracking URL, as given to addClickTracking.
	 */
	public static class ClickTrackingNode {
		private final String url;

		ClickTrackingNode(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String code;
	/**
	 * Query items for the ad call. They are URL-encoded only when EncodedKeyValues.toURI builds
	 * the URI.
	 */
	private final EncodedKeyValues adCallQuery = new EncodedKeyValues();
	private final List<ImpressionNode> impressions = new ArrayList<ImpressionNode>();
	private final List<TrackingEventNode> trackingEvents = new ArrayList<TrackingEventNode>();
	private final List<ClickTrackingNode> clickTracking = new ArrayList<ClickTrackingNode>();
	/**
	 * Maps an asset URL to its local URL, in the order first added. Adding the same URL again
	 * replaces its local URL but keeps its position.
	 */
	private final Map<String, String> staticAssetSubstitution = new LinkedHashMap<String, String>();
	private String localUrl;
	private String html;
	/**
	 * Kept apart from html, so setting one leaves the other as it was.
	 */
	private String replacedHtml;
	private String mediaFile;
	private File videoFile;
	private String xml;
	/**
	 * localAdId, orderId and lineItemId have setters but no getters in this class.
	 */
	private String localAdId;
	private String orderId;
	private String lineItemId;

	/**
	 * @param code the developer's code, from the manifest
	 */
	public VastAdState(String code, String zone, VastAdSource source) {
		super(zone, source);
		this.code = code;
		// Added after AdState has put %ZONE%, so the ad answers both macros.
		macros.put("%SITE%", code);
	}

	public VastAdSource getVastAdSource() {
		// Always a VastAdSource, since that is the only source type the constructor accepts.
		return (VastAdSource) getAdSource();
	}

	public String getCode() {
		return code;
	}

	public EncodedKeyValues getAdCallQuery() {
		return adCallQuery;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getReplacedHtml() {
		return replacedHtml;
	}

	public void setReplacedHtml(String replacedHtml) {
		this.replacedHtml = replacedHtml;
	}

	public String getMediaFile() {
		return mediaFile;
	}

	public void setMediaFile(String mediaFile) {
		this.mediaFile = mediaFile;
	}

	public File getVideoFile() {
		return videoFile;
	}

	public void setVideoFile(File videoFile) {
		this.videoFile = videoFile;
	}

	public String getXML() {
		return xml;
	}

	public void setXML(String xml) {
		this.xml = xml;
	}

	public void addStaticAssetSubstitution(String url, String localUrl) {
		staticAssetSubstitution.put(url, localUrl);
	}

	public Map<String, String> getStaticAssetSubstitution() {
		return staticAssetSubstitution;
	}

	public void setLocalAdId(String localAdId) {
		this.localAdId = localAdId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setLineItemId(String lineItemId) {
		this.lineItemId = lineItemId;
	}

	public void addImpression(String url) {
		// Appended in call order, so the same URL added twice appears twice.
		impressions.add(new ImpressionNode(url));
	}

	public void addTrackingEvent(String eventType, String url) {
		trackingEvents.add(new TrackingEventNode(eventType, url));
	}

	public void addClickTracking(String url) {
		clickTracking.add(new ClickTrackingNode(url));
	}

	public List<ImpressionNode> getImpressions() {
		return impressions;
	}

	public List<TrackingEventNode> getTrackingEvents() {
		return trackingEvents;
	}

	public List<ClickTrackingNode> getClickTracking() {
		return clickTracking;
	}
}
