{
	"logo_path": "http://logos.example/boot-logo-changer/motorola-droidx/",
	"logos": [
		{"title": "Purple Circle", "url": "http://logos.example/boot-logo-changer/motorola-droidx/purple-circle.img", "icon": "http://logos.example/boot-logo-changer/icons/purple-circle.png", "author": "Stand-in", "filename": "purple-circle.img"},
		{"title": "Orange Eye", "url": "http://logos.example/boot-logo-changer/motorola-droidx/orange-eye.img", "icon": "http://logos.example/boot-logo-changer/icons/orange-eye.png", "author": "Stand-in", "filename": "orange-eye.img"}
	]
}
