// Lays out one estimate as a whole HTML document. Documents.show (estimates/Documents.kt) runs this
// script in a WebView and calls decimaEstimateHtml with the JSON text Documents.modelInput builds:
// { estimate, business, branch, today, buyer, paymentDetails }. Money is in minor units.

function decimaEstimateHtml(inputJson) {
  var input = JSON.parse(inputJson);
  var e = input.estimate || {};
  var business = input.business || {};
  var branch = input.branch || {};
  var buyer = input.buyer;
  var currency = e.currency || business.base_currency || "";
  var registered = business.vat_registered === true;

  function esc(v) {
    return String(v === null || v === undefined ? "" : v)
      .replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
  }
  function text(v) {
    return (v === null || v === undefined) ? "" : String(v).trim();
  }
  function money(minor) {
    var n = Math.abs(Number(minor) || 0);
    var whole = String(Math.floor(n / 100)).replace(/\B(?=(\d{3})+(?!\d))/g, ",");
    var cents = String(n % 100);
    if (cents.length < 2) cents = "0" + cents;
    return (Number(minor) < 0 ? "-" : "") + whole + "." + cents;
  }
  function qty(milli) {
    var n = Number(milli) || 0;
    return String(Math.round(n) / 1000);
  }
  var MONTHS = ["January", "February", "March", "April", "May", "June", "July", "August",
    "September", "October", "November", "December"];
  function longDate(iso) {
    var m = /^(\d{4})-(\d{2})-(\d{2})/.exec(text(iso));
    if (!m) return text(iso);
    return Number(m[3]) + " " + MONTHS[Number(m[2]) - 1] + " " + m[1];
  }
  function rows(pairs) {
    var out = "";
    for (var i = 0; i < pairs.length; i++) {
      if (text(pairs[i][1]) !== "") out += "<div>" + esc(pairs[i][0]) + esc(pairs[i][1]) + "</div>";
    }
    return out;
  }
  function values(o) {
    if (o === null || typeof o !== "object") return text(o);
    var parts = [];
    for (var k in o) {
      if (o.hasOwnProperty(k) && (typeof o[k] === "string" || typeof o[k] === "number") && text(o[k]) !== "") {
        parts.push(text(o[k]));
      }
    }
    return parts.join(", ");
  }

  var seller = text(business.trading_name) || text(business.name);
  var sellerBlock = "<div class=\"seller\">" + esc(seller) + "</div>" + rows([
    ["", text(business.trading_name) && text(business.name) !== seller ? business.name : ""],
    ["", branch.name && text(branch.name) !== seller ? branch.name : ""],
    ["", [text(branch.address_line1 || branch.address), text(branch.city)].filter(Boolean).join(", ")],
    ["Phone ", branch.phone || business.phone],
    ["Email ", branch.email || business.email],
    ["TIN ", business.tin],
    ["VAT number ", business.vat_number]
  ]);

  var buyerBlock;
  if (buyer) {
    buyerBlock = "<div class=\"name\">" + esc(buyer.name) + "</div>" + rows([
      ["", buyer.address], ["TIN ", buyer.tin], ["VAT number ", buyer.vatNumber]
    ]);
  } else {
    buyerBlock = "<div class=\"name\">" + esc(text(e.customer_name) || "Enquiry") + "</div>";
  }

  var lines = e.lines || [];
  var body = "";
  for (var i = 0; i < lines.length; i++) {
    var l = lines[i];
    var tax;
    if (!registered || !l.vat_rate_bp) tax = "Exempt of VAT";
    else tax = "VAT " + (l.vat_rate_bp / 100) + "% " + (l.price_includes_vat ? "included" : "added");
    body += "<tr><td>" + esc(l.name) + "<div class=\"small\">" + esc(tax) + "</div></td>" +
      "<td class=\"num\">" + esc(qty(l.quantity_milli)) + "</td>" +
      "<td class=\"num\">" + esc(money(l.unit_price_minor)) + "</td>" +
      "<td class=\"num\">" + (l.discount_minor ? esc(money(l.discount_minor)) : "") + "</td>" +
      "<td class=\"num\">" + esc(money(l.line_total_minor)) + "</td></tr>";
  }

  var totals = "";
  if (registered) {
    totals += "<tr><td>Total excluding VAT</td><td class=\"num\">" + esc(money(e.subtotal_minor)) + "</td></tr>" +
      "<tr><td>VAT</td><td class=\"num\">" + esc(money(e.vat_minor)) + "</td></tr>";
  }
  totals += "<tr class=\"grand\"><td>Estimated total</td><td class=\"num\">" + esc(currency) + " " +
    esc(money(e.total_minor)) + "</td></tr>";

  var terms = rows([
    ["Date: ", longDate(input.today)],
    ["Prices held until: ", e.valid_until ? longDate(e.valid_until) : ""],
    ["Lead time: ", e.lead_time]
  ]);

  var pay = "";
  var details = input.paymentDetails || [];
  for (var j = 0; j < details.length; j++) {
    var v = values(details[j]);
    if (v) pay += "<div>" + esc(v) + "</div>";
  }

  return "<!doctype html><html><head><meta charset=\"utf-8\">" +
    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
    "<title>Estimate " + esc(e.number) + "</title>" +
    "<style>" +
    "@page { size: A4; margin: 14mm; }" +
    "body { font-family: sans-serif; color: #17304D; font-size: 11pt; margin: 0; }" +
    ".top { display: flex; justify-content: space-between; align-items: flex-start; }" +
    ".seller { font-size: 16pt; font-weight: bold; }" +
    "h1 { font-size: 20pt; margin: 0; text-align: right; }" +
    ".number { text-align: right; color: #5B6B7E; }" +
    "h2 { font-size: 10pt; text-transform: uppercase; color: #5B6B7E; margin: 18px 0 4px; }" +
    ".name { font-weight: bold; }" +
    "table { width: 100%; border-collapse: collapse; margin-top: 14px; }" +
    "th { text-align: left; font-size: 9pt; color: #5B6B7E; border-bottom: 1px solid #DDE4EC; padding: 6px 4px; }" +
    "td { padding: 6px 4px; border-bottom: 1px solid #DDE4EC; vertical-align: top; }" +
    ".num { text-align: right; white-space: nowrap; }" +
    ".small { font-size: 8.5pt; color: #5B6B7E; }" +
    ".totals { width: 55%; margin-left: auto; }" +
    ".grand td { font-weight: bold; font-size: 13pt; border-bottom: none; }" +
    ".notes { white-space: pre-wrap; }" +
    "</style></head><body>" +
    "<div class=\"top\"><div>" + sellerBlock + "</div>" +
    "<div><h1>Estimate</h1><div class=\"number\">" + esc(e.number) + "</div></div></div>" +
    "<h2>Prepared for</h2>" + buyerBlock +
    "<table><thead><tr><th>Item</th><th class=\"num\">Qty</th><th class=\"num\">Price each</th>" +
    "<th class=\"num\">Discount</th><th class=\"num\">Total</th></tr></thead><tbody>" + body + "</tbody></table>" +
    "<table class=\"totals\"><tbody>" + totals + "</tbody></table>" +
    "<h2>Terms</h2>" + terms +
    (text(e.notes) ? "<h2>Notes</h2><div class=\"notes\">" + esc(e.notes) + "</div>" : "") +
    (pay ? "<h2>Payment details</h2>" + pay : "") +
    "</body></html>";
}
