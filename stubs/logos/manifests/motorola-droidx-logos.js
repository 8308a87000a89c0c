{
	"logo_path": "https://logos.example/boot-logo-changer/motorola-droidx/",
	"logos": [
		{"title": "Purple Circle", "url": "https://logos.example/boot-logo-changer/motorola-droidx/purple-circle.img", "icon": "https://logos.example/boot-logo-changer/icons/purple-circle.png", "author": "Stand-in", "filename": "purple-circle.img"},
		{"title": "Orange Eye", "url": "https://logos.example/boot-logo-changer/motorola-droidx/orange-eye.img", "icon": "https://logos.example/boot-logo-changer/icons/orange-eye.png", "author": "Stand-in", "filename": "orange-eye.img"}
	]
}
