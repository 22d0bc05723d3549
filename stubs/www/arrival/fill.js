// Stand-in fill script served by the stub server: the body of a function of `payload` that fills
// the page's inputs by name from the traveller's data and says how many fields it filled.
var filled = 0;
for (var name in payload) {
    var fields = document.getElementsByName(name);
    for (var i = 0; i < fields.length; i++) {
        fields[i].value = payload[name];
        fields[i].dispatchEvent(new Event('input', { bubbles: true }));
        filled++;
    }
}
return '已填 ' + filled + ' 個欄位';
