/*
 * Keeps an in-memory map of venue incident flags and travel-news links parsed from an XML feed,
 * and refreshes it lazily when queried. The singleton's constructor reads the endpoint and expiry
 * from Settings and fetches the feed once. isActiveIncident refreshes first if the data is stale,
 * while getUrl and getLastServerDateTime only read what the last refresh left. refreshData parses
 * the feed with XStream into RealTimeTrafficInfo, then rebuilds data keyed by each venue's
 * VenueNaPTAN.
 */
package com.selbero.azimov.services;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class RealTimeTrafficService {
	
	/**
	 * Root of the feed; XStream fills fields by element name, so the capitalised field names must
	 * match the feed's element names.
	 */
	public static class RealTimeTrafficInfo {
		private String GenerationDateTime;
		private String DataVersion;
		
		/**
		 * Filled from Venue elements directly under the root, through the implicit collection
		 * declared in the constructor.
		 */
		private List<RealTimeTrafficVenue> venues;

		public String getGenerationDateTime() {
			return GenerationDateTime;
		}

		public void setGenerationDateTime(String generationDateTime) {
			GenerationDateTime = generationDateTime;
		}

		public String getDataVersion() {
			return DataVersion;
		}

		public void setDataVersion(String dataVersion) {
			DataVersion = dataVersion;
		}

		public List<RealTimeTrafficVenue> getVenues() {
			return venues;
		}

		public void setVenues(List<RealTimeTrafficVenue> venues) {
			this.venues = venues;
		}
		
		public void addVenue(RealTimeTrafficVenue venue) {
			this.venues.add(venue);
		}
	}

	public static class RealTimeTrafficVenue {
		private String VenueNaPTAN;
		private boolean ActiveIncident;
		private String VenueTravelNewsURL;
		
		public String getVenueNaPTAN() {
			return VenueNaPTAN;
		}
		public void setVenueNaPTAN(String venueNaPTAN) {
			VenueNaPTAN = venueNaPTAN;
		}
		public boolean isActiveIncident() {
			return ActiveIncident;
		}
		public void setActiveIncident(boolean activeIncident) {
			ActiveIncident = activeIncident;
		}
		public String getVenueTravelNewsURL() {
			return VenueTravelNewsURL;
		}
		public void setVenueTravelNewsURL(String venueTravelNewsURL) {
			VenueTravelNewsURL = venueTravelNewsURL;
		}
	}

	private static RealTimeTrafficService INSTANCE = null;
	
	private Map<String, RealTimeTrafficVenue> data = new HashMap<String, RealTimeTrafficService.RealTimeTrafficVenue>();
	
	private XStream xstream = new XStream(new DomDriver());
	
	/**
	 * Generation time reported by the feed, not the time of fetching; it drives the staleness
	 * check and stays null until a refresh parses it.
	 */
	private Date lastServerDateTime;
	
	private SimpleDateFormat serverDateTimeFormat;
	
	private long expirationSeconds; 
	
	private String endpointUrl;
	
	private RealTimeTrafficService() {
		xstream.alias("VenueIncidents", RealTimeTrafficInfo.class);
		xstream.alias("Venue", RealTimeTrafficVenue.class);
		xstream.addImplicitCollection(RealTimeTrafficInfo.class, "venues");
		// NONE clears every permission before the allow list is built, so XStream creates only
		// nulls, primitives and the four listed classes; any other type in the feed makes fromXML
		// throw, which refreshData logs.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] {
				RealTimeTrafficInfo.class,
				RealTimeTrafficVenue.class,
				String.class,
				ArrayList.class
		});
		// Reads the feed's generation time as UTC.
		serverDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		serverDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.expirationSeconds = Settings.getLong("CONFIG_detail_realtime_traffic_update_seconds", 60L);
		this.endpointUrl = Settings.getString("CONFIG_detail_realtime_traffic_endpoint_url", "http://traffic.example/data/travelnews/VenueIncidents.xml");
		// The first getInstance call therefore fetches the feed before returning.
		refreshData();
	}
	
	public static RealTimeTrafficService getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RealTimeTrafficService();
		}
		return INSTANCE;
	}
	
	private void refreshData() {
	
		try {
			String xmlFeed = Util.openUrl(endpointUrl, "GET", null);
			// Removes the XML declaration by cutting everything up to its first closing bracket
			// before XStream parses.
			if (xmlFeed.contains("<?xml")) {			
				xmlFeed = xmlFeed.substring(xmlFeed.indexOf(">") + 1);
			}
			RealTimeTrafficInfo info = (RealTimeTrafficInfo)xstream.fromXML(xmlFeed);
			
			// A failed fetch or parse throws before this clear and leaves the old data in place; a
			// failing date parse below comes after it, leaving the new venues with the old
			// timestamp.
			data.clear();
			for (RealTimeTrafficVenue venue : info.getVenues()) {
				data.put(venue.getVenueNaPTAN(), venue);
			}			
			lastServerDateTime = serverDateTimeFormat.parse(info.getGenerationDateTime());
		
		}catch (Exception e) {
			Logger.e("RealTimeTrafficService", e);
		}
	}
	
	public Boolean isActiveIncident(String venueRealTimeSerial) {
		if (isDataObsolete()) {
			refreshData();
		}
		RealTimeTrafficVenue venue = data.get(venueRealTimeSerial);
		// Returns null, not false, for a serial absent from the feed, so callers can tell unknown
		// venues from venues without an incident.
		return venue != null ? venue.isActiveIncident(): null;
	}	
	
	private boolean isDataObsolete() {
		// Age is measured from the server's generation time: with 60 seconds, a feed generated at
		// T is stale at T+60,000 ms. A zero or negative expiry makes every query fetch again.
		return lastServerDateTime == null ||
			   expirationSeconds <= 0 ||
			   (System.currentTimeMillis() - lastServerDateTime.getTime()) >= expirationSeconds * 1000;
	}
	
	public String getUrl(String venueRealTimeSerial) {
		// Reads the cached map without a staleness check.
		RealTimeTrafficVenue venue = data.get(venueRealTimeSerial);
		return venue != null ? venue.getVenueTravelNewsURL(): null;
	}
	
	public Date getLastServerDateTime() {
		return lastServerDateTime;
	}
}
