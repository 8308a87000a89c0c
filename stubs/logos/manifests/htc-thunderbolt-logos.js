{
	"logo_path": "https://logos.example/boot-logo-changer/htc-thunderbolt/",
	"logos": [
		{"title": "Red Bolt", "url": "https://logos.example/boot-logo-changer/htc-thunderbolt/red-bolt.img", "icon": "https://logos.example/boot-logo-changer/icons/red-bolt.png", "author": "Stand-in", "filename": "red-bolt.img"},
		{"title": "Blue Sky", "url": "https://logos.example/boot-logo-changer/htc-thunderbolt/blue-sky.img", "icon": "https://logos.example/boot-logo-changer/icons/blue-sky.png", "author": "Stand-in", "filename": "blue-sky.img"},
		{"title": "Green Field", "url": "https://logos.example/boot-logo-changer/htc-thunderbolt/green-field.img", "icon": "https://logos.example/boot-logo-changer/icons/green-field.png", "author": "Stand-in", "filename": "green-field.img"}
	]
}
