package com.velvenor.doctalk

/** Where Nav.decide sends a main-frame navigation. */
enum class Target {
    IN_APP,     // our site inside the scope: loads in the WebView
    EXTERNAL,   // other web pages and app links (tel:, mailto:…): handed to another app
    BLOCK       // script and local schemes: neither loaded here nor handed out
}
