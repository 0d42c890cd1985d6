// A config file is one value: a double-quoted string, or a map { "key": value, ... } whose keys
// are strings, so a JSON object of strings parses.
grammar Config;

@header {
import java.util.ArrayList;
import java.util.List;
}

@members {
    private static String unquote(Token string) {
        String text = string.getText();
        return text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
    }
}

config returns [ConfigValue v]
    : value EOF { $v = $value.v; }
    ;

value returns [ConfigValue v]
    : STRING { $v = new ConfigValue.String(unquote($STRING)); }
    | map { $v = $map.v; }
    ;

map returns [ConfigValue.Map v]
    locals [List<ConfigValue.Map.Entry> entries = new ArrayList<>()]
    : '{' (entry { $entries.add($entry.v); } (',' entry { $entries.add($entry.v); })*)? '}'
      { $v = new ConfigValue.Map($entries); }
    ;

entry returns [ConfigValue.Map.Entry v]
    : STRING ':' value { $v = new ConfigValue.Map.Entry(unquote($STRING), $value.v); }
    ;

STRING : '"' (~["\\\r\n] | '\\' .)* '"' ;
WS : [ \t\r\n]+ -> skip ;
