/*
 * SAX handler that turns an application-list XML document into a list of AppInfo objects. An "app"
 * start tag creates a fresh AppInfo, the text right after an "id", "icon_url" or "name" start tag
 * is stored into it, and the "app" end tag appends it to the list that getApplicationList returns.
 * Tag names are matched on the qualified name, ignoring case. The boolean flags carry state from
 * startElement to characters, so one instance must receive one document's callbacks in order.
 */
package com.connectsdk.service.sony;

import com.connectsdk.core.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser for Sony application List
 */
public class SonyApplicationListParser extends DefaultHandler {
    private final String APP		= "app";

    /**
     * Each flag is set by startElement and cleared by the next characters call, which decides
     * which AppInfo field that text fills.
     */
    private boolean bIconURL		= false;
    private boolean bID				= false;
    private boolean bName			= false;

    private AppInfo appInfo;
    private List<AppInfo> appList;

    public SonyApplicationListParser() {
        appList = new ArrayList<AppInfo>();
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) {
        final String ICON_URL = "icon_url";
        final String ID = "id";
        final String NAME = "name";

        if ( qName.equalsIgnoreCase( APP ) ) {
            appInfo = new AppInfo();
        }
        else if ( qName.equalsIgnoreCase( ID )) {
            this.bID = true;
        }
        else if ( qName.equalsIgnoreCase( ICON_URL)) {
            this.bIconURL = true;
        }
        else if ( qName.equalsIgnoreCase( NAME )) {
            this.bName = true;
        }
    }

    @Override
    public void endElement ( String uri, String localName, String qName )
    {
        if ( qName.equalsIgnoreCase( APP ) ) {
            appList.add( appInfo );
        }
    }

    @Override
    public void characters( char ch[], int start, int length ) {
        String characters = new String( ch, start, length );

        // The flag is cleared on the first text chunk, so if the parser splits a value into
        // several chunks only the first is stored.
        if ( this.bID ) {
            this.bID = false;
            appInfo.setId( characters );
        }
        else if ( this.bIconURL ) {
            this.bIconURL = false;
            appInfo.setIconURL( characters );
        }
        else if ( this.bName ) {
            this.bName = false;
            appInfo.setName( characters );
        }
    }

    public List<AppInfo> getApplicationList() {
        return this.appList;
    }
}
