package archive;

import lombok.SneakyThrows;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Expands template directives embedded in text:
 * 	'<!--#mf:variable name-->' - inserts the value of the variable
 *  '<!--#mf:if name="value"-->', '<!--#mf:if name!="value"-->', '<!--#mf:ifdef name-->' and '<!--#mf:ifndef name-->'
 *  - keep one branch, split by an optional '<!--#mf:else name-->' and closed by '<!--#mf:endif name-->'
 *  '<!--#mf:include name-->' - inserts the processed content of the context's source
 */
public final class TemplateProcessor {
	/**
	 * Groups 1-2 hold the one-name forms; groups 3-6 hold the if form's name, operator and quoted
	 * value.
	 */
	private static Pattern DIRECTIVE_PATTERN =
		Pattern.compile(
			"<!--#mf:(?:(?:(variable|ifdef|ifndef|include) ([\\w\\.]+))|(?:(if) ([\\w\\.]+)(=|!=)\"(.+?)\"))[ ]*-->"
		);
	
	/**
	 * else and endif are not matched by DIRECTIVE_PATTERN, so they are only recognised while
	 * scanning an open block; one outside a block stays in the output as text.
	 */
	private static Pattern BLOCK_END_PATTERN =
			Pattern.compile(
					"<!--#mf:(else|endif) ([\\w\\.]+)[ ]*-->"
			);
	
	
	/** Keeps the text up to the matching else (or endif), appends it processed to 'taken'
	 * and returns the text after the matching endif. */
	@SneakyThrows
	private static String keepTrueBranch(
			Matcher m, 
			String directive, 
			String name,
			StringBuffer taken,
			String rest,
			VariableScope vars,
			ShellContext ctx) {
		// m must have matched against rest, so m.end() is the end of the opening directive within
		// it.
		int startBranch = m.end();
		boolean include = true;
		boolean trueBranch = true;
		boolean unclosed = true;
		
		StringBuffer branch = null;
		int start = -1;
		String ref = rest.substring(startBranch);

		
		m = BLOCK_END_PATTERN.matcher(ref);
		
		int startRef = 0;
		
		branch = new StringBuffer();
		

		
		// Blocks pair by name: else and endif of other names are kept as text and expanded by the
		// recursive process call. A nested block must not reuse the enclosing name, as the first
		// same-named endif closes the outer block.
		while (m.find()) {
			String blockDirective = m.group(1);
			start = m.start();
			
			if (blockDirective.equalsIgnoreCase("endif")) {
				String blockName = m.group(2);
					
				if (blockName.equals(name)) {
					unclosed = false;
					break;
				} else {
					start = m.end();
				}
			} else if (blockDirective.equalsIgnoreCase("else")) {
				String blockName = m.group(2);
				
				if (blockName.equals(name)) {
					trueBranch = false;
				} else {
					start = m.end();
				}
			}
			
			if (include) {
				branch.append(ref.substring(startRef,start));
			}
			
			if (!trueBranch) {
				include = false;
			}
			
			startRef = m.end();			
		}
		
		if (unclosed) {
			throw new Exception("Invalid processing directive <!--#mf:" + directive + " " + name + "-->: missing closing <!--#mf:endif " + name + "-->");
		}
		
		if (include) {
			// After the break, m still holds the closing endif, so m.start() ends the kept text.
			branch.append(ref.substring(startRef,m.start()));
		}
					
		taken.append(process(branch.toString(),vars,ctx));			
		
		// The caller restarts matching on this remainder.
		return ref.substring(m.end());	
	}

	/** Keeps the text between the matching else and endif, appends it processed to 'taken'
	 * and returns the text after the matching endif. */
	@SneakyThrows
	private static String keepFalseBranch(
			Matcher m, 
			String directive, 
			String name,
			StringBuffer taken,
			String rest,
			VariableScope vars,
			ShellContext ctx) {
		// Nothing is kept until the matching else, so a block without else yields no output.
		int startBranch = m.end();
		boolean include = false;
		boolean trueBranch = true;
		boolean unclosed = true;
		
		StringBuffer branch = null;
		int start = -1;
		String ref = rest.substring(startBranch);
		
		m = BLOCK_END_PATTERN.matcher(ref);
		
		int startRef = 0;
		
		branch = new StringBuffer();
		

		while (m.find()) {
			String blockDirective = m.group(1);
			start = m.start();
			
			if (blockDirective.equalsIgnoreCase("endif")) {
				String blockName = m.group(2);

					
				if (blockName.equals(name)) {
					unclosed = false;
					break;
				} else {
					start = m.end();
				}
			} else if (blockDirective.equalsIgnoreCase("else")) {
				String blockName = m.group(2);
				
				if (blockName.equals(name)) {
					trueBranch = false;
				} else {
					start = m.end();
				}
			}
			
			if (include) {
				branch.append(ref.substring(startRef,start));
			}
			
			if (!trueBranch) {
				include = true;
			}
			
			startRef = m.end();			
		}
				
		if (unclosed) {
			throw new Exception("Invalid processing directive <!--#mf:" + directive + " " + name + "-->: missing closing <!--#mf:endif " + name + "-->");
		}
		
		if (include) {
			branch.append(ref.substring(startRef,m.start()));
		}
				
		taken.append(process(branch.toString(),vars,ctx));
		
		return ref.substring(m.end());
	}

	
	
	/** Process the given text - i.e. replace variables and process any directives contained in the text
	 * @param text the raw text to process
	 * @return the expanded text with all variables resolved and all directives taken
	 */
	@SneakyThrows
	public static String process(String text, VariableScope vars, ShellContext ctx) {
		int start = 0;
		
		StringBuffer output = new StringBuffer(text.length() + 1024);
		
		// When a block is taken, output already holds the text so far and text is replaced by the
		// rest after the endif, so the matcher and start are reset.
		Matcher m = DIRECTIVE_PATTERN.matcher(text);
		
		while (m.find()) {
			if (m.start() > start) {
				output.append(text.substring(start,m.start()));
			}
			
			
			String directive = m.group(1);
			String name = null;
			String comparison = null;
			String rhs = null;
			
			// A null group 1 means the if form matched.
			if (directive == null) {
				directive = m.group(3);
				name = m.group(4);
				comparison = m.group(5);
				rhs = m.group(6);
			} else {
				name = m.group(2);
			}			
			
			// handle substitutions now
			if (directive.equalsIgnoreCase("variable")) {
				// An undefined variable appends the text "null".
				output.append(vars.getVariable(name));
					
				start = m.end();
			} else if (directive.equalsIgnoreCase("include")) {
			
				// The name is not used; the content always comes from ctx.getSource(), which is
				// closed even if reading fails.
				ArchiveInput src = ctx.getSource();
				String rawText;
				
				try {
					ByteArrayCollector bac = new ByteArrayCollector((int) src.length());
					StreamUtils.copyAll(src,bac);
					
					rawText = bac.getText();
				} finally {
					src.close();
				}
				
				// Included text is expanded with the same variables, so it may contain further
				// directives.
				output.append(process(rawText,vars,ctx));
					
				start = m.end();
				
			} else if (directive.equalsIgnoreCase("if")) {
				String refValue = null;
				boolean positiveComparison = false;
				boolean literal = false;
				boolean result = false;
				
				// The pattern only admits "=" or "!="; the comparison is case-insensitive.
				if (comparison.equals("=")) {
					positiveComparison = true;
				}
				
				
				/* use the value of the variable if it is defined - an undefined
				 * (or null) variable never equals the right-hand side */
				if (vars.hasVariable(name)) {
					refValue = vars.getVariable(name);
					literal = true;
				}
						
				if (positiveComparison) {
					if (literal && refValue != null && refValue.equalsIgnoreCase(rhs)) {
						result = true;
					} else {
						result = false;
					}	
				} else {
					if (literal && refValue != null && refValue.equalsIgnoreCase(rhs)) {
						result = false;
					} else {
						result = true;
					}
				}
			
				if (result) {
					text = keepTrueBranch(
						m,directive,name,output,text,vars,ctx
					);		
				} else {
					text = keepFalseBranch(
						m,directive,name,output,text,vars,ctx
					);
				}
					
				m = DIRECTIVE_PATTERN.matcher(text);
				start = 0;			
			} else if (directive.equalsIgnoreCase("ifdef")) {
				if (vars.hasVariable(name)) {
					text = keepTrueBranch(
							m,directive,name,output,text,vars,ctx
					);
				} else {
					text = keepFalseBranch(
							m,directive,name,output,text,vars,ctx
					);			
				}
					
				m = DIRECTIVE_PATTERN.matcher(text);
				start = 0;
			} else if (directive.equalsIgnoreCase("ifndef")) {
				if (vars.hasVariable(name)) {
					text = keepFalseBranch(
							m,directive,name,output,text,vars,ctx
					);
				} else {
					text = keepTrueBranch(
							m,directive,name,output,text,vars,ctx
					);			
				}
					
				m = DIRECTIVE_PATTERN.matcher(text);
				start = 0;
			} else {
				throw new Exception("Invalid processing directive <!--#mf:" + directive + " " + name + "-->. Supported directives are one of [variable,if,ifdef,ifndef,endif,include]");
			}
		}
		
		// Appends the text after the last directive, or all of it when none matched.
		if (start < text.length()) {
			output.append(text.substring(start));
		}
		
		return output.toString();		
	}
}
