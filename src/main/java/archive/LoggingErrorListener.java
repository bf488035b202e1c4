package archive;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Passes XSLT transformer diagnostics to an ErrorCollector as warnings, errors or fatal entries.
 * Each entry carries the exception's location string and localized message, and the callbacks
 * record the exception without rethrowing it.
 */
public final class LoggingErrorListener implements ErrorListener {

	private ErrorCollector log;

	public LoggingErrorListener(ErrorCollector log) {

		this.log = log;

	}

	public final void warning(TransformerException exception) {

		log.addWarning(
				exception.getLocationAsString(),
				exception.getLocalizedMessage());

	}

	public final void error(TransformerException exception) {

		log.addError(
				exception.getLocationAsString(),
				exception.getLocalizedMessage());

	}

	public final void fatalError(TransformerException exception) {

		log.addFatal(
				exception.getLocationAsString(),
				exception.getLocalizedMessage());

	}
}
