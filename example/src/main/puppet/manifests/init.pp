class shop (
  $port,
  $user = 'shop',
  $backends = [],
  $proxy_host = undef,
) {
  file { '/etc/shop.conf':
    owner   => $user,
    content => template('shop/shop.conf.erb'),
  }
}
