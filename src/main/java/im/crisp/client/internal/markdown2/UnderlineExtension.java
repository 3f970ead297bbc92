/*
 * Parser extension whose only job is to add the underline delimiter processor to a commonmark
 * parser builder.
 */
package im.crisp.client.internal.markdown2;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

final class UnderlineExtension implements Parser.ParserExtension {

    static Extension create() {
        return new UnderlineExtension();
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        parserBuilder.customDelimiterProcessor(new UnderlineDelimiterProcessor());
    }

}
