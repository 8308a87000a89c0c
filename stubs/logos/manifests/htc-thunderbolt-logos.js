{
	"logo_path": "http://logos.example/boot-logo-changer/htc-thunderbolt/",
	"logos": [
		{"title": "Red Bolt", "url": "http://logos.example/boot-logo-changer/htc-thunderbolt/red-bolt.img", "icon": "http://logos.example/boot-logo-changer/icons/red-bolt.png", "author": "Stand-in", "filename": "red-bolt.img"},
		{"title": "Blue Sky", "url": "http://logos.example/boot-logo-changer/htc-thunderbolt/blue-sky.img", "icon": "http://logos.example/boot-logo-changer/icons/blue-sky.png", "author": "Stand-in", "filename": "blue-sky.img"},
		{"title": "Green Field", "url": "http://logos.example/boot-logo-changer/htc-thunderbolt/green-field.img", "icon": "http://logos.example/boot-logo-changer/icons/green-field.png", "author": "Stand-in", "filename": "green-field.img"}
	]
}
