/*
 * Static helpers for macro output: escaping backslashes and quotes, turning a link into a URL,
 * detecting PDF or Word export, and appending an AUI message box with HTML-escaped text. A link
 * that starts with an http or https scheme or with "/" is returned unchanged. Any other link is
 * resolved as a wiki link to an attachment, and its download path is prefixed with the base URL.
 * The helpers share only the precompiled patterns, so each can be called on its own.
 */
package net.customware.confluence.plugin.composition;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.v2.components.HtmlEscaper;

import java.util.regex.Pattern;

public class CompositionUtil {

	private static final String QUOTE_REPLACEMENT = "\\\\$1";
	private static final String BACKSLASH_REPLACEMENT = "\\\\\\\\";
	private static final Pattern BACKSLASH_PATTERN = Pattern.compile("\\\\");
	private static final Pattern QUOTE_PATTERN = Pattern.compile("([\"'])");
	/**
	 * The lowercase strings become the second CSS class of the message div built by appendMessage;
	 * for example, ERROR gives the class "aui-message error".
	 */
	public enum AuiMessageType {
		GENERIC("generic"), ERROR("error"), SUCCESS("success"), WARNING("warning"), INFO("info"), HINT("hint");
		private final String msgType;
		AuiMessageType(String msgType) {
			this.msgType = msgType;
		}
		@Override
		public String toString() {
			return this.msgType;
		}
	}

	// Do not instantiate.
	private CompositionUtil() {
	}

	/**
	 * Escapes backslashes and quotes.
	 */
	public static String escapeQuotes(String value) {
		// Backslashes must be doubled before quotes are prefixed, or the backslash added before
		// each quote would be doubled too. For a"b\c, the first step gives a"b\\c and the second
		// gives a\"b\\c.
		value = BACKSLASH_PATTERN.matcher(value).replaceAll(BACKSLASH_REPLACEMENT);
		value = QUOTE_PATTERN.matcher(value).replaceAll(QUOTE_REPLACEMENT);
		return value;
	}

	/**
	 * Returns a link URL to embed in macro output.
	 */
	public static String getLinkURL(String link, ConversionContext conversionContext, LinkAssistant linkAssistant)
			throws MacroExecutionException {
		if (link.startsWith("http://") || link.startsWith("https://") || link.charAt(0) == '/') {
			return link;
		} else {
			if (linkAssistant == null) {
				throw new MacroExecutionException("You cannot specify a wiki link in this context.");
			}
			// Only an attachment is accepted, and its download path is made absolute by prefixing
			// the global base URL.
			ConfluenceEntityObject entity = linkAssistant.getEntityForWikiLink(conversionContext, link);
			if (!(entity instanceof Attachment)) {
				throw new MacroExecutionException("Invalid wiki link for the custom close icon: " + link);
			}
			Attachment attach = (Attachment) entity;
			String imgPath = attach.getDownloadPathWithoutVersion();
			imgPath = GeneralUtil.getGlobalSettings().getBaseUrl() + imgPath;
			return imgPath;
		}
	}

	/**
	 * True only for the "pdf" and "word" output types; any other value, including null, gives
	 * false.
	 */
	public static Boolean isPrintmode(final ConversionContext conversionContext) {
		final String outputType = conversionContext.getOutputType();
		return ("pdf".equals(outputType) || "word".equals(outputType));

	}

	/**
	 * Appends to the same builder and returns it, so calls can be chained; the message text is
	 * HTML-escaped but the type is inserted as is.
	 */
	public static StringBuilder appendMessage(StringBuilder st, String msg, AuiMessageType msgType) {
		st.append("<div class=\"aui-message " + msgType + "\">")
			.append("<p> " + HtmlEscaper.escapeAll(msg, true) + "</p>")
			.append("</div>");
		return st;
	}

	/**
	 * Strings are immutable, so callers must use the returned value; the string they passed in
	 * stays unchanged.
	 */
	public static String appendMessage(String st, String msg, AuiMessageType msgType) {
		st += "<div class=\"aui-message " + msgType + "\"><p> " + HtmlEscaper.escapeAll(msg, true) + "</p></div>";
		return st;
	}
}
