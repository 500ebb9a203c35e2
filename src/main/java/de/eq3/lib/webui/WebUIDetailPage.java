package de.eq3.lib.webui;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/**
 * A page (or dialog) of the WebUI rendered from a FreeMarker view under /webui on the class path.
 */
public class WebUIDetailPage {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(WebUIDetailPage.class);

	private static final Configuration CONFIGURATION = createConfiguration();

	private final String name;
	private final String title;
	private final String templateName;

	public WebUIDetailPage(String name, String title, String templateName) {
		this.name = name;
		this.title = title;
		this.templateName = templateName;
	}

	private static Configuration createConfiguration() {
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);
		configuration.setClassForTemplateLoading(WebUIDetailPage.class, "/webui");
		configuration.setDefaultEncoding("UTF-8");
		return configuration;
	}

	/**
	 * @return the page rendered with the data; the data may name "title", else the page's title is put there
	 */
	public String toHTML(Map<String, Object> dataMap) {
		if (title != null && !dataMap.containsKey("title")) {
			dataMap.put("title", title);
		}
		try {
			Template template = CONFIGURATION.getTemplate(templateName);
			StringWriter writer = new StringWriter();
			template.process(dataMap, writer);
			return writer.toString();
		} catch (IOException | TemplateException e) {
			logger.error("The page " + name + " could not be rendered from " + templateName, e);
			return "";
		}
	}
}
