/*
 * Stand-in for the generated Google+ API model class com.google.api.services.plus.model.ActivityObjectAttachmentsEmbed
 * (google-api-client 1.5/1.6-beta generator; no served version fits): written from the tree's
 * ActivityObjectAttachments, which holds it as a field. The embeddable link of an attachment.
 */
package com.google.api.services.plus.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ActivityObjectAttachmentsEmbed extends GenericJson {

  /** The URL of the embeddable link. */
  @Key("url")
  private String url;

  /** The media type of the link. */
  @Key("type")
  private String type;

  public String getUrl() {
    return url;
  }

  public String getType() {
    return type;
  }
}
