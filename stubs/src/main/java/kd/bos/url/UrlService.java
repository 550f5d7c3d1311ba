// Stand-in for the Cosmic platform's kd.bos.url.UrlService: only what this product's plug-ins call.
package kd.bos.url;

public class UrlService {}
