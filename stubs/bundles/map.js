// Placeholder bundle of the map page, served by the bundle server replacement.
var bluetoothTool = weex.requireModule('bluetoothTool');
