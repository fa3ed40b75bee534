/*
 * Turns a VAST ad response into a playable ad: it fetches the VAST XML and follows wrapper
 * redirects, collecting each wrapper's impression, tracking and click-tracking pixels. It then
 * injects those pixels into the final inline document, picks its first mp4 media file, and queues
 * that video plus the template's assets for download. process drives the synchronous steps in
 * order. The success continuation handed to the StorageManager later calls enrichHtml, which fills
 * the template placeholders and reports success. State is shared through the static staticAd and
 * mSMBlog fields and the per-instance redirectPost flag.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.EncodedKeyValues;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.VastAdProvider;
import com.pelmevex.android.service.manifest.AdCallParams;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.Template;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.Macros;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VastWorkflow extends WorkflowBase {
    /**
     * Holds the last ad that parseVAST finished; it is static, so every instance and every
     * getAdState call sees the most recent ad parsed by any instance.
     */
    public static VastAdState staticAd;
	/**
	 * Static but assigned only in the constructor, so the static getCharDataFromElement depends on
	 * at least one VastWorkflow having been constructed before it writes to this log.
	 */
	static SMBlog mSMBlog;
	
	public static final String TYPE = "vast";

	public VastWorkflow() {
		super(TYPE);
		mSMBlog = SMBlog.getInstance();
	}

	/**
	 * Becomes true once loadVAST follows a wrapper redirect, so later loads of a mediation source
	 * fetch over the network instead of reusing the preloaded payload; it stays true for the
	 * lifetime of this instance.
	 */
	public boolean redirectPost = false;

    /**
     * this method follows the vast spec to create a downloadable asset (video this is)
     */
	public AdState process(final AdState ad, final PelmeVexRuntime rt) {
        // The cast sits outside the try block, so an AdState that is not a VastAdState throws
        // ClassCastException to the caller instead of marking the workflow failed.
        final VastAdState state = (VastAdState) ad;
        mSMBlog.writeLog("VastWorkflow_process_start");
        try {
	        EncodedKeyValues query = state.getAdCallQuery();
	        
	        // The base URL must be set on the query before the overrides add their items, and both
	        // must run before loadVAST builds the request URI from that query.
	        setVastKeywords(state, rt);
	        setVastKeywordOverrides(state, query);
	        // The wrapper depth starts at 1; loadVAST can mark the ad failed without throwing,
	        // which is why state.finished is checked before the later steps run.
	        loadVAST(query.toURI(), state, rt, 1);
	        if (state.finished) {
	            // loadVAST has already reported the failure
	            return state;
	        }
	        // The template HTML and URL must be stored before fetchAssets, because its success
	        // continuation runs enrichHtml, which reads them; the ad's final outcome is reported
	        // through those continuations, not here.
	        fetchTemplate(state, rt);
	        setIdInformation(state, rt);
	        fetchAssets(state, rt);
        }
        catch (Exception e) {
        	Loggy.service("loadDone() failed", e);
            mSMBlog.writeLog("VastWorkflow_process - exception occured in process fuction: loading failed of vast");
        	workflowFailed(state, rt);
        }
        mSMBlog.writeLog("VastWorkflow_process_end");
        
        return state;
    }

	private void setIdInformation(VastAdState state, PelmeVexRuntime rt) {
		mSMBlog.writeLog("VastWorkflow_setIdInformation -started");
        // Every VAST ad gets the same placeholder ids, "0".
        state.setLocalAdId("0");
        state.setOrderId("0");
        state.setLineItemId("0");
        mSMBlog.writeLog("VastWorkflow_setIdInformation -ended");
	}

	private void fetchTemplate(VastAdState state, PelmeVexRuntime rt) throws Exception {
        mSMBlog.writeLog("VastWorkflow_fetchTemplate_Started");
        // The template HTML comes from a VastAdProvider configured with this ad's VAST source; its
        // URL is built from the ad's code and zone, then has the global keywords appended.
        VastAdProvider vap = new VastAdProvider();
        vap.setAdSourceProperties(state.getVastAdSource());
        String html = vap.getAd(null, null);
        String url = vap.getUrl(state.getCode(), state.getZone());
        url = appendToUrl(url, PelmeVexService.getKeywords());

        state.setLocalUrl(url);
        state.setHtml(html);

        mSMBlog.writeLog("VastWorkflow_fetchTemplate_Ended");
    }

    private String appendToUrl(String url, Map<String, String> keywords) {
        String params = "";
        for( Map.Entry<String,String> entries : keywords.entrySet()) {
            try {
                params += entries.getKey() + "=" + URLEncoder.encode(entries.getValue(), "UTF-8") + "&";
            } catch (UnsupportedEncodingException e) {
                //invalid
            }
        }
        //No need to remove last '&' param.
        return new StringBuilder(url).append("?").append(params).toString();
    }
    
    private void fetchAssets(final VastAdState state, final PelmeVexRuntime rt) throws Exception {
    	mSMBlog.writeLog("VastWorkflow_fetchAssets_Started");
        StorageManager sm = rt.getStorageManager();
        String baseDir = sm.baseDir ();
        // With no base directory nothing is downloaded; the ad fails hard with code 10.
        if (baseDir == "") {
        	mSMBlog.writeLog("VastWorkflow_fetchAssets_ hardfailure no base directory");
            workflowHardFailure(state, rt, 10, "SD card is not available");
            return;
        }
        // The two continuations are handed to the DownloadSet and run when the storage manager
        // resolves the whole set; success leads to enrichHtml and then workflowSucceeded, failure
        // to workflowFailed.
        Continuation success = new Continuation () {
            public void proceed() {
            	Loggy.log("workflow","proceeding with enrichhtml vastworkflow!");
            	mSMBlog.writeLog("VastWorkflow_fetchAssets_start enrichHtml");
            	enrichHtml(state, rt);
            }
        };

        Continuation failure = new Continuation () {
            public void proceed() {
            	Loggy.log("workflow","workflowFailed, skip  enrichhtml!");
            	workflowFailed(state, rt);
            	mSMBlog.writeLog("VastWorkflow_fetchAssets_Failure");
            }
        };

        DownloadSet ds = new DownloadSet (success, failure);
        String mediaFileUrl = state.getMediaFile();
        
        // String.split drops trailing empty strings, so this branch fires only for URLs made
        // solely of slashes: "/" splits to length 0, while "" splits to [""] of length 1 and
        // passes.
        String[] mediaFileUrlSplit = mediaFileUrl.split("/");
        if( mediaFileUrlSplit.length < 1) {
        	mSMBlog.writeLog("VastWorkflow_fetchAssets- could not split media file url into parts");
        	Loggy.log("vast", "could not split media file url into parts");
        	workflowFailed(state, rt);
        	return;
        }

        // The local name is derived from the whole URL; a name longer than 160 characters becomes
        // its first 100 characters plus ".mp4", e.g. 200 characters becomes 104, while names of
        // 101 to 160 characters are kept whole.
        String fileName = Manifest.createIdFromURL(mediaFileUrl);
        // shorten overly long file names, keeping an .mp4 extension
        if( fileName.length() > 160 ) {
        	fileName = fileName.substring(0, 100) + ".mp4";
        }

        File videoFile = new File(baseDir, fileName);
        state.setVideoFile(videoFile);
        
        Loggy.log("workflow", "videofile name is: " + videoFile.getAbsolutePath());
        
        DownloadItem dli = new DownloadItem(state.getMediaFile(), videoFile.getAbsolutePath(), 0L);
        ds.add(dli);
		List <String> assets = null;

        // A missing template fails the ad before fetch is called, so the video item already added
        // to the set is never downloaded.
        Long templateId = state.getVastAdSource().getTemplateId();
        Template t = rt.getManifestManager().getManifest().getTemplate(templateId);
        if (t == null) {
            Loggy.log("vast", "could not find template for id "+ templateId);
            mSMBlog.writeLog("VastWorkflow_fetchAssets_-error when retrieving template with id " + templateId);
            workflowFailed(state, rt);
            return;
        }
 
        assets = t.getAssets ();

        if (assets != null) {
    		for (String aurl : assets) {
    			File file = new File(baseDir, (Manifest.createIdFromURL(aurl)));
    			state.addStaticAssetSubstitution(aurl, "file://" + file.getAbsolutePath());
    			DownloadItem atdlt = new DownloadItem(aurl, file.getAbsolutePath(), 0L);
    			ds.add(atdlt);
    		}
        }
        
        // One fetch call covers the video and all the assets, so the continuations fire once for
        // the whole set.
        sm.fetch(ds);
        mSMBlog.writeLog("VastWorkflow_fetchAssets_End");
	}

    /**
     * html enrichment step for the ad
     * @param state
     * @param rt
     */
	public void enrichHtml (VastAdState state, PelmeVexRuntime rt) {
		// Runs from the download success continuation; it needs the HTML and URL from
		// fetchTemplate, the video file from fetchAssets and the XML from parseVAST to be on the
		// state already.
		mSMBlog.writeLog("VastWorkflow_enrichHTML_Started");
		Loggy.log("vast", "performing enrich html step of the vast ad call process");
		String tmpHtml = state.getHtml();
		mSMBlog.writeLog("VastWorkflow_enrichHTML- replace \\^#zone#\\^");
		// replaceAll takes a regex, so the carets in the ^#...#^ placeholders are escaped; the
		// xml_doc placeholder below uses the literal replace instead.
		tmpHtml = tmpHtml.replaceAll ("\\^#zone#\\^", state.getZone());
		tmpHtml = tmpHtml.replaceAll ("\\^#site#\\^",
				rt.getManifestManager().getManifest().getDeveloper().getCode());

		mSMBlog.writeLog("VastWorkflow_enrichHTML- replace \\^#site#\\^");
		String fn = state.getVideoFile().getAbsolutePath();
		mSMBlog.writeLog("VastWorkflow_enrichHTML- VideoFile Location: file://" + fn);
		Loggy.log("vast", "VideoFile Location: file://" + fn );
		mSMBlog.writeLog("VastWorkflow_enrichHTML- replaced \\^#video#\\^ with " + fn);
		tmpHtml = tmpHtml.replaceAll ("\\^#video#\\^", "file://" + fn);	
		mSMBlog.writeLog("VastWorkflow_enrichHTML- replaced \\^#xml_doc#\\^" + state.getXML());
		tmpHtml = tmpHtml.replace ("^#xml_doc#^", state.getXML());
		Map<String,String> assets = state.getStaticAssetSubstitution();
		if (assets != null) {
			for (Map.Entry<String,String> e : assets.entrySet()) {
				tmpHtml = tmpHtml.replace (e.getKey(), e.getValue());

			}
		}

		String sc = ScriptManager.getInstance().emit(false);

		mSMBlog.writeLog("VastWorkflow_enrichHTML- injecting javascripting" + state.getXML());
		// The script output from ScriptManager replaces the HTML comment marker, after all other
		// substitutions are done.
		tmpHtml = tmpHtml.replaceAll ("<!--INJECT_JAVASCRIPT-->",sc);
		
		mSMBlog.writeLog("VastWorkflow_enrichHTML- replacing state object html");
		state.setReplacedHtml(tmpHtml);
		
		// This is the only place the workflow reports success, so any failure earlier in this
		// method propagates from a download callback instead of reaching process's catch.
		workflowSucceeded(state, rt);
		mSMBlog.writeLog("VastWorkflow_enrichHTML_Ended");
	}

	
	/**
	 * Resolves each template header value in order: a Macros entry named by the value, then an
	 * ad-state value under that name, then the literal. "%RAND%" becomes a random value. A value
	 * left empty, or still wrapped in '%' on both ends, is dropped; e.g. "%FOO%" with no match is
	 * skipped, while "abc" and "%abc" are kept.
	 */
	private void buildHeaders(
			Map<String, String> headers,
			Map<String, String> templateHeaders,
			AdState adState) {
		mSMBlog.writeLog("VastWorkflow_buildHeaders-start building headers from macors");
		for(Map.Entry<String, String> e: templateHeaders.entrySet()) {
			String val = Macros.getInstance().get(e.getValue());
			if (val != null) {
				headers.put(e.getKey(), val);
				continue;
			}
			
			val = adState.get(e.getValue());
			if (val != null) {
				headers.put(e.getKey(),val);
				continue;
			} 
			
			val = e.getValue();
			if ("%RAND%".equals(val)) {
				val = Macros.random();
			}
			int valLength = val.length();
			if ((valLength != 0) && ((val.charAt(0) != '%') || (val.charAt(valLength-1) != '%'))) {
				headers.put(e.getKey(), val);
			} else {
				Loggy.log("vast", "ignoring macro parameter value "+ val + " for key " + e.getKey() + " could not find match");
			}
		}
		mSMBlog.writeLog("VastWorkflow_buildHeaders-end building headers from macors");
	}

    /**
     * this method goes through all of the elements from vast xml and
     * creates a document based on those elements.
     * it does all of the parsing of the elements that makes this a vast document
     * @param url
     * @param vas
     * @throws Exception
     */
    public void loadVAST(URI url, VastAdState vas, PelmeVexRuntime rt, int wrapperCounter) throws Exception {
        Loggy.log("vast", "ad call url: " + url);
        mSMBlog.writeLog("VastWorkflow_loadVast_Started");
        DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
        // do not resolve external entities from the remote document, where the parser allows it
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            Loggy.log("vast", "parser does not support disabling external entities");
        }
        DocumentBuilder db =dbf.newDocumentBuilder();
        InputStream stream = null;
        Map<String, String> headers = new HashMap<String,String>();

        if( vas.getVastAdSource().getAdCallHeaders() != null )
			buildHeaders(headers, vas.getVastAdSource().getAdCallHeaders(), vas);

		// Only a mediation source may use its preloaded payload, and only before any redirect;
		// every other source, and every wrapper hop, is fetched with the built headers.
		if( vas.getVastAdSource().getSourceType().equals( "mediation" ) )
		{	
			if( !redirectPost && vas.getVastAdSource().getPayload() != null ) {
				stream = vas.getVastAdSource().getPayload();
			} else {
        		stream = rt.doStreamGet(url, headers);
        	}
	    } else {
	        stream = rt.doStreamGet(url, headers);
	    }

        Document xmlDoc;
        // try-with-resources closes the stream once parsing finishes, whether or not it threw.
        try (InputStream in = stream) {
            xmlDoc =db.parse(new InputSource(in));
        }
        xmlDoc.getDocumentElement().normalize();
        // The depth check runs after the document is fetched and parsed: loads 1 to 7 are
        // processed, and the eighth is downloaded but then rejected as a failure.
        if (wrapperCounter > 7) {
            mSMBlog.writeLog("VastWorkflow_loadVast - workflow failure wrapper count limit reached");
            workflowFailed (vas, rt);
            return;
        }
        
        // Both wrapper tag names are accepted; VASTAdTagURL is tried first, and only the first
        // match is followed.
        NodeList vastTagUri = xmlDoc.getElementsByTagName("VASTAdTagURL");
        mSMBlog.writeLog("VastWorkflow_loadVast-get VASTAdTagURL");
        if(vastTagUri.getLength() == 0) {
            vastTagUri = xmlDoc.getElementsByTagName("VASTAdTagURI");
        }

        if (vastTagUri.getLength() > 0) {
            String rurl = vastTagUri.item(0).getTextContent();
            if (rurl == null) {
                workflowFailed(vas, rt);
                return;
            }
            mSMBlog.writeLog("VastWorkflow_loadVast-get impression pixels");
            // The wrapper's pixels are stored on the ad state before recursing, so they survive
            // and are injected into the final inline document.
            NodeList ips = xmlDoc.getElementsByTagName("Impression");
            for(int i = 0; i< ips.getLength(); i++) {
                Element ipe = (Element) ips.item(i);
                String u = getCharDataFromElement(ipe);
                // Elements without non-blank character data make getCharDataFromElement return its
                // "" literal and are skipped.
                if (u != ""){
	                vas.addImpression(u);
	            }
	        }
	        mSMBlog.writeLog("VastWorkflow_loadVast-get tracking pixels");
	        NodeList tps = xmlDoc.getElementsByTagName("Tracking");
	        for(int i = 0; i< tps.getLength(); i++) {
	            Element tpe = (Element) tps.item(i);
	            String u = getCharDataFromElement(tpe);
	            // getAttribute returns an empty string when the event attribute is absent, so such
	            // a pixel is stored under an empty event name.
	            String p = tpe.getAttribute("event");
	            if (u != ""){
	                vas.addTrackingEvent(p, u);
	            }
	        }
	        mSMBlog.writeLog("VastWorkflow_loadVast-get Clicktracking pixels");
	        NodeList cps = xmlDoc.getElementsByTagName("ClickTracking");
	        for(int i = 0; i< cps.getLength(); i++) {
	            Element cte = (Element) cps.item(i);
	            String u = getCharDataFromElement(cte);
	            if (u != ""){
	                vas.addClickTracking(u);
	            }
	        }
	        
	        mSMBlog.writeLog("VastWorkflow_loadVast- calling load vast with wrapper " + (wrapperCounter+1));
	        // Set before recursing so the next level fetches the redirect URL instead of the
	        // mediation payload.
	        redirectPost = true;
	        loadVAST(new URI(rurl), vas, rt, wrapperCounter+1);
        } else {
	        // we need to inject our impressions, click attrs,
	        mSMBlog.writeLog("VastWorkflow_loadVast-collect all impressions");
	        // The Impression list is re-queried on each pass, so each collected pixel goes before
	        // the previous one: collected [A, B] with an existing X ends as B, A, X. If the inline
	        // document has no Impression element, the collected pixels are dropped.
	        for (VastAdState.ImpressionNode ipn : vas.getImpressions()) {
	            Element ipe = xmlDoc.createElement("Impression");
	            CDATASection ips = xmlDoc.createCDATASection(ipn.getUrl());
	            ipe.appendChild(ips);
	            NodeList list = xmlDoc.getElementsByTagName("Impression");
	            if (list.getLength()>0) {
	                list.item(0).getParentNode().insertBefore(ipe,list.item(0));
	            }
	        }
	        mSMBlog.writeLog("VastWorkflow_loadVast-collection all tracking");
	        // Tracking pixels follow the same rule: each is inserted before the first existing
	        // Tracking element with its event type restored, and they are dropped when none
	        // exists.
	        for (VastAdState.TrackingEventNode tpn : vas.getTrackingEvents()) {
	            Element tpe = xmlDoc.createElement("Tracking");
	            tpe.setAttribute("event",tpn.getEventType());
	            CDATASection tmp = xmlDoc.createCDATASection(tpn.getEventUrl());
	            tpe.appendChild(tmp);
	            NodeList list = xmlDoc.getElementsByTagName("Tracking");
	            if (list.getLength()>0) {
	                list.item(0).getParentNode().insertBefore(tpe,list.item(0));
	            }
	        }
	        mSMBlog.writeLog("VastWorkflow_loadVast-collect ClickTracking pixels");
	        
	        // Click trackers are appended at the end of the first VideoClicks element in
	        // collection order, and dropped when the document has none.
	        for (VastAdState.ClickTrackingNode ctn : vas.getClickTracking()) {
	            Element cte = xmlDoc.createElement("ClickTracking");
	            CDATASection ctp = xmlDoc.createCDATASection(ctn.getUrl());
	            cte.appendChild(ctp);
	            
	            NodeList list = xmlDoc.getElementsByTagName("VideoClicks");
	            if (list.getLength()>0) {
	            	mSMBlog.writeLog("VastWorkflow_loadVast-collect VideoClick Pixels");
	            	Node n = list.item(0);
	                n.appendChild(cte);
	            }
	        }
	        // Only the final inline document is parsed; wrapper documents contribute only their
	        // pixels.
	        parseVAST(xmlDoc,vas);
        }
        mSMBlog.writeLog("VastWorkflow_loadVast_Ended");
    }

	public void parseVAST(Document xmlDoc, VastAdState vs) throws TransformerException {
		mSMBlog.writeLog("VastWorkflow_parseVAST_Started");
		// Only MediaFile elements whose type attribute contains "mp4", such as "video/mp4", are
		// kept. The array is sized for every MediaFile, but only the first mp4Count slots are
		// filled.
		NodeList media = xmlDoc.getElementsByTagName("MediaFile");
        mSMBlog.writeLog("VastWorkflow_parseVAST_ xml_doc.getElementsByTagName(MediaFile)");
        String[] videoUrl = new String[media.getLength()];
        int mp4Count = 0;
        mSMBlog.writeLog("VastWorkflow_parseVAST_ get media file list");
        mSMBlog.writeLog("VastWorkflow_parseVAST_Started replace [^\\p{Print}] with empty string");
        for(int i = 0; i< media.getLength(); i++) {
            Element currentMedia = (Element) media.item(i);
            if(currentMedia.getAttribute("type").contains("mp4")) {
                String mediaText =currentMedia.getTextContent();
                // strips newline, carriage return, formfeed, tab
                mediaText = mediaText.replaceAll("\\p{Cntrl}", "");
                //strip non ascii characters
                mediaText = mediaText.replaceAll("[^\\p{Print}]", "");
                mediaText = mediaText.trim();
                videoUrl[mp4Count++] = mediaText;
                
            }
        }
        
        if( mp4Count == 0 ) {
        	mSMBlog.writeLog("VastWorkflow_parseVAST_  no video found in vast");
        	// This is caught in process and turned into a workflow failure.
        	throw new RuntimeException( "no video found!" );
        }
        
        // The first mp4 in document order is used; any later ones are ignored.
        vs.setMediaFile(videoUrl[0]);
        mSMBlog.writeLog("VastWorkflow_parseVAST_  create xml/properties");
        Transformer transformer =TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        transformer.setOutputProperty(OutputKeys.METHOD,"xml");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
        StringWriter buf = new StringWriter();
        transformer.transform(new DOMSource(xmlDoc), new StreamResult(buf));
        String tmp = buf.getBuffer().toString();
        // The serialized XML is flattened to one line with no declaration before enrichHtml
        // inserts it at the xml_doc placeholder.
        tmp = tmp.replaceAll("\n|\r", "");
        mSMBlog.writeLog("VastWorkflow_parseVAST_  set vast xml = " + tmp);
        vs.setXML(tmp);
        staticAd = vs;	
        mSMBlog.writeLog("VastWorkflow_parseVAST_Ended");
	}

	public void setVastKeywordOverrides(VastAdState state, EncodedKeyValues q) {
		mSMBlog.writeLog("VastWorkflow_setVastKeywordOverrides starting");
		VastAdSource vas = state.getVastAdSource ();
		if (vas == null) {
			mSMBlog.writeLog("VastWorkflow_setVastKeywordOverrides vast source is nil");
			Loggy.log("vast", "warn... cannot map additional vast request args source is null");
			return;
		}
		mSMBlog.writeLog("VastWorkflow_setVastKeywordOverrides -setting macro overrides from map");
		// Request args resolve exactly as in buildHeaders (Macros entry, then ad-state value, then
		// literal, with %RAND% and unresolved %...% handling), but the results go into the query
		// instead of a header map.
		Map<String,String> reqArgs = vas.getAdCallRequestArgs();
		for(Map.Entry<String, String> pair: reqArgs.entrySet()) {
			String val = Macros.getInstance().get(pair.getValue());
			Loggy.workflow("VastWorkflow pair ="+ pair.getKey() +"="+ pair.getValue());
			if (val != null) {
				q.setItem(pair.getKey(), val);
				continue;
			}

			val = state.get(pair.getValue());
			if (val != null) {
				q.setItem(pair.getKey(), val);
				continue;
			}

			val = pair.getValue();
			if ("%RAND%".equals(val)) {
				val = Macros.random();
			}
			int valLength = val.length();
			if ((valLength != 0) && ((val.charAt(0) != '%') || (val.charAt(valLength-1) != '%'))) {
				q.setItem(pair.getKey(), val);
			} else {
				Loggy.log("vast", "ignoring macro parameter value "+ val + " for key " + pair.getKey() + " could not find match");
			}
		}
		
		// The extra parameter groups run after the request args, so for a shared key their setItem
		// call comes last; a value whose Macros.findAndReplace result is null is not set.
		for(Map.Entry<String, AdCallParams> entry: vas.getExtraAdCallParams().entrySet()) {
			AdCallParams params = entry.getValue();
			Map<String, String> map = params.getParams();
			for(Map.Entry<String, String> pair: map.entrySet()) {
				String key = pair.getKey();
				String value = pair.getValue();
				String keywordData = Macros.getInstance().findAndReplace( value );
				if( keywordData != null ) {
					q.setItem(key, keywordData);
				}
			}
		}
		Loggy.workflow("VastWorkflow VastWorkflow_setVastKeywordOverrides finishing setKeyVastOverrides");
	}

	public void setVastKeywords(VastAdState state, PelmeVexRuntime rt) {
		mSMBlog.writeLog("VastWorkflow_setVastKeywords started");
		EncodedKeyValues query = state.getAdCallQuery();
		mSMBlog.writeLog("VastWorkflow_setVastKeywords -finish state.getAdCallQuery");
		
		// The URL comes from the ad source cast to VastAdSource, while the overrides later read
		// getVastAdSource; the query items added there build on this base URL.
		VastAdSource source = (VastAdSource) state.getAdSource ();
		mSMBlog.writeLog("VastWorkflow_setVastKeywords -finish  (VastAdSource) state.getAdSource()");

		query.setUrl(source.getAdCallUri());
		mSMBlog.writeLog("VastWorkflow_setVastKeywords -finish query.setUrl(source.getAdCallUri())");

		mSMBlog.writeLog("VastWorkflow_setVastKeywords ended");
	}

	/**
	 * Returns the untrimmed data of the first CharacterData child that is not blank, covering text
	 * and CDATA nodes and also comments, since those extend CharacterData in DOM. It returns ""
	 * when no child qualifies.
	 */
	public static String getCharDataFromElement(Element e) {
		mSMBlog.writeLog("VastWorkflow_starting getCharDataFromElement");
		NodeList childNodes = e.getChildNodes();
		mSMBlog.writeLog("VastWorkflow_getCharDataFromElement -finish e.getChildNodes()");
		String d = "";

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);

			if (item instanceof CharacterData) {
				CharacterData cd = (CharacterData) item;
				d = cd.getData();

				if (d != null && d.trim().length() > 0) return cd.getData();
			}
		}
		mSMBlog.writeLog("VastWorkflow_getCharDataFromElement ending getCharDataFromElement");
		return "";
	}
	
	/**
	 * Returns the shared static field, not anything held by this instance.
	 */
	public VastAdState getAdState() {
		return staticAd;
	}
}
