package span

typealias ClickableSpan = android.text.style.ClickableSpan
